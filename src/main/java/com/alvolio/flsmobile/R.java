package com.alvolio.flsmobile;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background=0x7f06001d;
    public static int bg_light_blue=0x7f060022;
    public static int cdv_splashscreen_background=0x7f06002b;
    public static int dialog_bg=0x7f060038;
    public static int gray=0x7f060042;
    public static int hint_color=0x7f060045;
    public static int holo_blue_bright=0x7f060046;
    public static int light_black=0x7f060047;
    public static int light_black_=0x7f060048;
    public static int light_black_AA=0x7f060049;
    public static int light_gray=0x7f06004a;
    public static int light_white_=0x7f06004b;
    public static int menu_bg=0x7f060058;
    public static int success_color=0x7f060070;
    public static int tab_bg=0x7f060077;
    public static int warning_color=0x7f06007d;
  }
  public static final class dimen {
    private dimen() {}

    public static int photo_height=0x7f070071;
    public static int photo_width=0x7f070072;
  }
  public static final class drawable {
    private drawable() {}

    public static int android_robot=0x7f08004f;
    public static int arrow_left_ffffff_34px=0x7f080050;
    public static int badge=0x7f080051;
    public static int btn=0x7f080052;
    public static int btn_hover=0x7f080057;
    public static int btn_sel=0x7f08005c;
    public static int checkbox_selected=0x7f08005d;
    public static int checkbox_up=0x7f08005e;
    public static int ic_action_next_item=0x7f080077;
    public static int ic_action_previous_item=0x7f080078;
    public static int ic_action_remove=0x7f080079;
    public static int ic_cdv_splashscreen=0x7f08007a;
    public static int ic_fingerprint_error=0x7f08007b;
    public static int ic_fingerprint_success=0x7f08007c;
    public static int ic_fp_40px=0x7f08007d;
    public static int ic_launcher=0x7f08007e;
    public static int icon_error=0x7f080080;
    public static int icon_success=0x7f080081;
    public static int icon_warning=0x7f080082;
    public static int light_black_=0x7f080084;
    public static int no_media=0x7f080085;
    public static int on_focus_checkbox=0x7f080092;
    public static int screen=0x7f080093;
    public static int top_bar=0x7f080099;
  }
  public static final class id {
    private id() {}

    public static int btnGalleryOk=0x7f09004b;
    public static int btnGalleryPick=0x7f09004c;
    public static int btnGalleryPickMul=0x7f09004d;
    public static int buttonPanel=0x7f09004e;
    public static int cancel_button=0x7f090050;
    public static int editTextEditor=0x7f090068;
    public static int fingerprint_auth_dialog_title=0x7f090071;
    public static int fingerprint_container=0x7f090072;
    public static int fingerprint_description=0x7f090073;
    public static int fingerprint_icon=0x7f090074;
    public static int fingerprint_status=0x7f090075;
    public static int frmQueue=0x7f09007a;
    public static int gridGallery=0x7f09007b;
    public static int image=0x7f090086;
    public static int imageView=0x7f090087;
    public static int imgNoMedia=0x7f090089;
    public static int imgQueue=0x7f09008a;
    public static int imgQueueMultiSelected=0x7f09008b;
    public static int imgSinglePick=0x7f09008c;
    public static int layout=0x7f090090;
    public static int llBottomContainer=0x7f090097;
    public static int second_dialog_button=0x7f0900cc;
    public static int spacer=0x7f0900d8;
    public static int statusPanel=0x7f0900e1;
    public static int text=0x7f0900f4;
    public static int textView=0x7f0900f8;
    public static int title=0x7f0900fb;
    public static int toastImage=0x7f0900fe;
    public static int toastLayout=0x7f0900ff;
    public static int toastTitle=0x7f090100;
    public static int tvTitleText=0x7f090104;
    public static int viewSwitcher=0x7f09010a;
  }
  public static final class layout {
    private layout() {}

    public static int custom_toast_layout=0x7f0c0020;
    public static int fingerprint_dialog_container=0x7f0c0022;
    public static int fingerprint_dialog_content=0x7f0c0023;
    public static int fullscreeneditor=0x7f0c0024;
    public static int gallery=0x7f0c0025;
    public static int gallery_item=0x7f0c0026;
    public static int main=0x7f0c0029;
    public static int main_gallery=0x7f0c002a;
    public static int notification_activity=0x7f0c002d;
    public static int titlebar=0x7f0c0044;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_background=0x7f0e0001;
    public static int ic_launcher_foreground=0x7f0e0002;
    public static int ic_launcher_monochrome=0x7f0e0003;
  }
  public static final class raw {
    private raw() {}

    public static int alarm=0x7f0f0000;
  }
  public static final class string {
    private string() {}

    public static int activity_name=0x7f10001b;
    public static int app_name=0x7f10001d;
    public static int app_string=0x7f10001f;
    public static int app_title=0x7f100020;
    public static int app_url=0x7f100021;
    public static int btn_ok=0x7f100023;
    public static int btn_pick=0x7f100024;
    public static int btn_pick_mul=0x7f100025;
    public static int cancel=0x7f10003d;
    public static int config_link_package_name=0x7f100050;
    public static int default_web_client_id=0x7f100057;
    public static int fingerprint_auth_dialog_title=0x7f100059;
    public static int fingerprint_description=0x7f10005a;
    public static int fingerprint_hint=0x7f10005b;
    public static int fingerprint_not_recognized=0x7f10005c;
    public static int fingerprint_success=0x7f10005d;
    public static int fingerprint_too_many_attempts=0x7f10005e;
    public static int firebase_database_url=0x7f10005f;
    public static int gcm_defaultSenderId=0x7f100060;
    public static int gcm_senderid=0x7f100061;
    public static int google_api_key=0x7f100062;
    public static int google_app_id=0x7f100063;
    public static int google_crash_reporting_api_key=0x7f100064;
    public static int google_storage_bucket=0x7f100065;
    public static int launcher_name=0x7f10006d;
    public static int location_button_start_app=0x7f10006e;
    public static int location_button_stop_tracking=0x7f10006f;
    public static int location_updated=0x7f100070;
    public static int new_fingerprint_enrolled_description=0x7f100091;
    public static int ok=0x7f100092;
    public static int project_id=0x7f1000bc;
    public static int secure_lock_screen_required=0x7f1000ca;
    public static int server_name=0x7f1000cb;
    public static int tag_name=0x7f1000cd;
    public static int use_backup=0x7f1000ce;
  }
  public static final class style {
    private style() {}

    public static int AppBaseTheme=0x7f110005;
    public static int AppTheme=0x7f110006;
    public static int Theme_App_SplashScreen=0x7f110105;
    public static int btn=0x7f110174;
    public static int title_bar=0x7f110175;
  }
  public static final class xml {
    private xml() {}

    public static int camera_provider_paths=0x7f130000;
    public static int cdv_core_file_provider_paths=0x7f130001;
    public static int config=0x7f130002;
  }
}
