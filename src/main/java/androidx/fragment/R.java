package androidx.fragment;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fragment_fast_out_extra_slow_in;

        private anim() {
        }

        static {
            anim.fragment_fast_out_extra_slow_in = 2130771992;
        }
    }

    public static final class animator {
        public static int fragment_close_enter;
        public static int fragment_close_exit;
        public static int fragment_fade_enter;
        public static int fragment_fade_exit;
        public static int fragment_open_enter;
        public static int fragment_open_exit;

        private animator() {
        }

        static {
            animator.fragment_close_enter = 2130837504;
            animator.fragment_close_exit = 2130837505;
            animator.fragment_fade_enter = 2130837506;
            animator.fragment_fade_exit = 2130837507;
            animator.fragment_open_enter = 2130837508;
            animator.fragment_open_exit = 2130837509;
        }
    }

    public static final class attr {
        public static int alpha;
        public static int font;
        public static int fontProviderAuthority;
        public static int fontProviderCerts;
        public static int fontProviderFetchStrategy;
        public static int fontProviderFetchTimeout;
        public static int fontProviderPackage;
        public static int fontProviderQuery;
        public static int fontStyle;
        public static int fontVariationSettings;
        public static int fontWeight;
        public static int ttcIndex;

        private attr() {
        }

        static {
            attr.alpha = 2130968617;
            attr.font = 2130968709;
            attr.fontProviderAuthority = 2130968711;
            attr.fontProviderCerts = 2130968712;
            attr.fontProviderFetchStrategy = 2130968713;
            attr.fontProviderFetchTimeout = 2130968714;
            attr.fontProviderPackage = 2130968715;
            attr.fontProviderQuery = 2130968716;
            attr.fontStyle = 2130968718;
            attr.fontVariationSettings = 2130968719;
            attr.fontWeight = 2130968720;
            attr.ttcIndex = 2130968869;
        }
    }

    public static final class color {
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
        public static int ripple_material_light;
        public static int secondary_text_default_material_light;

        private color() {
        }

        static {
            color.notification_action_color_filter = 2131099737;
            color.notification_icon_bg_color = 2131099738;
            color.ripple_material_light = 2131099754;
            color.secondary_text_default_material_light = 2131099756;
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material;
        public static int compat_button_inset_vertical_material;
        public static int compat_button_padding_horizontal_material;
        public static int compat_button_padding_vertical_material;
        public static int compat_control_corner_material;
        public static int compat_notification_large_icon_max_height;
        public static int compat_notification_large_icon_max_width;
        public static int notification_action_icon_size;
        public static int notification_action_text_size;
        public static int notification_big_circle_margin;
        public static int notification_content_margin_start;
        public static int notification_large_icon_height;
        public static int notification_large_icon_width;
        public static int notification_main_column_padding_top;
        public static int notification_media_narrow_margin;
        public static int notification_right_icon_size;
        public static int notification_right_side_padding_top;
        public static int notification_small_icon_background_padding;
        public static int notification_small_icon_size_as_large;
        public static int notification_subtext_size;
        public static int notification_top_pad;
        public static int notification_top_pad_large_text;

        private dimen() {
        }

        static {
            dimen.compat_button_inset_horizontal_material = 2131165265;
            dimen.compat_button_inset_vertical_material = 2131165266;
            dimen.compat_button_padding_horizontal_material = 2131165267;
            dimen.compat_button_padding_vertical_material = 2131165268;
            dimen.compat_control_corner_material = 2131165269;
            dimen.compat_notification_large_icon_max_height = 2131165270;
            dimen.compat_notification_large_icon_max_width = 2131165271;
            dimen.notification_action_icon_size = 2131165282;
            dimen.notification_action_text_size = 2131165283;
            dimen.notification_big_circle_margin = 2131165284;
            dimen.notification_content_margin_start = 2131165285;
            dimen.notification_large_icon_height = 2131165286;
            dimen.notification_large_icon_width = 2131165287;
            dimen.notification_main_column_padding_top = 2131165288;
            dimen.notification_media_narrow_margin = 2131165289;
            dimen.notification_right_icon_size = 2131165290;
            dimen.notification_right_side_padding_top = 2131165291;
            dimen.notification_small_icon_background_padding = 2131165292;
            dimen.notification_small_icon_size_as_large = 2131165293;
            dimen.notification_subtext_size = 2131165294;
            dimen.notification_top_pad = 2131165295;
            dimen.notification_top_pad_large_text = 2131165296;
        }
    }

    public static final class drawable {
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;

        private drawable() {
        }

        static {
            drawable.notification_action_background = 2131230854;
            drawable.notification_bg = 2131230855;
            drawable.notification_bg_low = 2131230856;
            drawable.notification_bg_low_normal = 2131230857;
            drawable.notification_bg_low_pressed = 2131230858;
            drawable.notification_bg_normal = 2131230859;
            drawable.notification_bg_normal_pressed = 2131230860;
            drawable.notification_icon_background = 2131230861;
            drawable.notification_template_icon_bg = 2131230862;
            drawable.notification_template_icon_low_bg = 2131230863;
            drawable.notification_tile_bg = 2131230864;
            drawable.notify_panel_notification_icon_bg = 2131230865;
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span;
        public static int accessibility_custom_action_0;
        public static int accessibility_custom_action_1;
        public static int accessibility_custom_action_10;
        public static int accessibility_custom_action_11;
        public static int accessibility_custom_action_12;
        public static int accessibility_custom_action_13;
        public static int accessibility_custom_action_14;
        public static int accessibility_custom_action_15;
        public static int accessibility_custom_action_16;
        public static int accessibility_custom_action_17;
        public static int accessibility_custom_action_18;
        public static int accessibility_custom_action_19;
        public static int accessibility_custom_action_2;
        public static int accessibility_custom_action_20;
        public static int accessibility_custom_action_21;
        public static int accessibility_custom_action_22;
        public static int accessibility_custom_action_23;
        public static int accessibility_custom_action_24;
        public static int accessibility_custom_action_25;
        public static int accessibility_custom_action_26;
        public static int accessibility_custom_action_27;
        public static int accessibility_custom_action_28;
        public static int accessibility_custom_action_29;
        public static int accessibility_custom_action_3;
        public static int accessibility_custom_action_30;
        public static int accessibility_custom_action_31;
        public static int accessibility_custom_action_4;
        public static int accessibility_custom_action_5;
        public static int accessibility_custom_action_6;
        public static int accessibility_custom_action_7;
        public static int accessibility_custom_action_8;
        public static int accessibility_custom_action_9;
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int async;
        public static int blocking;
        public static int chronometer;
        public static int dialog_button;
        public static int forever;
        public static int fragment_container_view_tag;
        public static int icon;
        public static int icon_group;
        public static int info;
        public static int italic;
        public static int line1;
        public static int line3;
        public static int normal;
        public static int notification_background;
        public static int notification_main_column;
        public static int notification_main_column_container;
        public static int right_icon;
        public static int right_side;
        public static int special_effects_controller_view_tag;
        public static int tag_accessibility_actions;
        public static int tag_accessibility_clickable_spans;
        public static int tag_accessibility_heading;
        public static int tag_accessibility_pane_title;
        public static int tag_screen_reader_focusable;
        public static int tag_transition_group;
        public static int tag_unhandled_key_event_manager;
        public static int tag_unhandled_key_listeners;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;
        public static int view_tree_lifecycle_owner;
        public static int view_tree_saved_state_registry_owner;
        public static int view_tree_view_model_store_owner;
        public static int visible_removing_fragment_view_tag;

        private id() {
        }

        static {
            id.accessibility_action_clickable_span = 2131296262;
            id.accessibility_custom_action_0 = 2131296263;
            id.accessibility_custom_action_1 = 2131296264;
            id.accessibility_custom_action_10 = 2131296265;
            id.accessibility_custom_action_11 = 2131296266;
            id.accessibility_custom_action_12 = 2131296267;
            id.accessibility_custom_action_13 = 2131296268;
            id.accessibility_custom_action_14 = 2131296269;
            id.accessibility_custom_action_15 = 2131296270;
            id.accessibility_custom_action_16 = 2131296271;
            id.accessibility_custom_action_17 = 2131296272;
            id.accessibility_custom_action_18 = 2131296273;
            id.accessibility_custom_action_19 = 2131296274;
            id.accessibility_custom_action_2 = 2131296275;
            id.accessibility_custom_action_20 = 2131296276;
            id.accessibility_custom_action_21 = 2131296277;
            id.accessibility_custom_action_22 = 2131296278;
            id.accessibility_custom_action_23 = 2131296279;
            id.accessibility_custom_action_24 = 2131296280;
            id.accessibility_custom_action_25 = 2131296281;
            id.accessibility_custom_action_26 = 2131296282;
            id.accessibility_custom_action_27 = 2131296283;
            id.accessibility_custom_action_28 = 2131296284;
            id.accessibility_custom_action_29 = 2131296285;
            id.accessibility_custom_action_3 = 2131296286;
            id.accessibility_custom_action_30 = 2131296287;
            id.accessibility_custom_action_31 = 2131296288;
            id.accessibility_custom_action_4 = 2131296289;
            id.accessibility_custom_action_5 = 2131296290;
            id.accessibility_custom_action_6 = 2131296291;
            id.accessibility_custom_action_7 = 2131296292;
            id.accessibility_custom_action_8 = 2131296293;
            id.accessibility_custom_action_9 = 2131296294;
            id.action_container = 2131296303;
            id.action_divider = 2131296305;
            id.action_image = 2131296306;
            id.action_text = 2131296312;
            id.actions = 2131296313;
            id.async = 2131296323;
            id.blocking = 2131296327;
            id.chronometer = 2131296342;
            id.dialog_button = 2131296358;
            id.forever = 2131296375;
            id.fragment_container_view_tag = 2131296377;
            id.icon = 2131296386;
            id.icon_group = 2131296387;
            id.info = 2131296397;
            id.italic = 2131296398;
            id.line1 = 2131296403;
            id.line3 = 2131296404;
            id.normal = 2131296423;
            id.notification_background = 2131296424;
            id.notification_main_column = 2131296425;
            id.notification_main_column_container = 2131296426;
            id.right_icon = 2131296444;
            id.right_side = 2131296445;
            id.special_effects_controller_view_tag = 2131296473;
            id.tag_accessibility_actions = 2131296487;
            id.tag_accessibility_clickable_spans = 2131296488;
            id.tag_accessibility_heading = 2131296489;
            id.tag_accessibility_pane_title = 2131296490;
            id.tag_screen_reader_focusable = 2131296494;
            id.tag_transition_group = 2131296496;
            id.tag_unhandled_key_event_manager = 2131296497;
            id.tag_unhandled_key_listeners = 2131296498;
            id.text = 2131296500;
            id.text2 = 2131296501;
            id.time = 2131296505;
            id.title = 2131296507;
            id.view_tree_lifecycle_owner = 2131296523;
            id.view_tree_saved_state_registry_owner = 2131296525;
            id.view_tree_view_model_store_owner = 2131296526;
            id.visible_removing_fragment_view_tag = 2131296528;
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum;

        private integer() {
        }

        static {
            integer.status_bar_notification_info_maxnum = 2131361798;
        }
    }

    public static final class layout {
        public static int custom_dialog;
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;

        private layout() {
        }

        static {
            layout.custom_dialog = 2131492895;
            layout.notification_action = 2131492907;
            layout.notification_action_tombstone = 2131492908;
            layout.notification_template_custom_big = 2131492916;
            layout.notification_template_icon_group = 2131492917;
            layout.notification_template_part_chronometer = 2131492921;
            layout.notification_template_part_time = 2131492922;
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow;

        private string() {
        }

        static {
            string.status_bar_notification_info_overflow = 2131755212;
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Title;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;

        private style() {
        }

        static {
            style.TextAppearance_Compat_Notification = 2131820792;
            style.TextAppearance_Compat_Notification_Info = 2131820793;
            style.TextAppearance_Compat_Notification_Line2 = 2131820795;
            style.TextAppearance_Compat_Notification_Time = 2131820798;
            style.TextAppearance_Compat_Notification_Title = 2131820800;
            style.Widget_Compat_NotificationActionContainer = 2131820913;
            style.Widget_Compat_NotificationActionText = 2131820914;
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = null;
        public static int ColorStateListItem_alpha = 0;
        public static int ColorStateListItem_android_alpha = 0;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 0;
        public static int ColorStateListItem_lStar = 0;
        public static int[] FontFamily = null;
        public static int[] FontFamilyFont = null;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 0;
        public static int FontFamilyFont_android_fontVariationSettings = 0;
        public static int FontFamilyFont_android_fontWeight = 0;
        public static int FontFamilyFont_android_ttcIndex = 0;
        public static int FontFamilyFont_font = 0;
        public static int FontFamilyFont_fontStyle = 0;
        public static int FontFamilyFont_fontVariationSettings = 0;
        public static int FontFamilyFont_fontWeight = 0;
        public static int FontFamilyFont_ttcIndex = 0;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 0;
        public static int FontFamily_fontProviderFetchStrategy = 0;
        public static int FontFamily_fontProviderFetchTimeout = 0;
        public static int FontFamily_fontProviderPackage = 0;
        public static int FontFamily_fontProviderQuery = 0;
        public static int FontFamily_fontProviderSystemFontFamily = 0;
        public static int[] Fragment = null;
        public static int[] FragmentContainerView = null;
        public static int Fragment_android_id = 0;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 0;
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 0;
        public static int[] GradientColor = null;
        public static int[] GradientColorItem = null;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 0;
        public static int GradientColor_android_centerColor = 0;
        public static int GradientColor_android_centerX = 0;
        public static int GradientColor_android_centerY = 0;
        public static int GradientColor_android_endColor = 0;
        public static int GradientColor_android_endX = 0;
        public static int GradientColor_android_endY = 0;
        public static int GradientColor_android_gradientRadius = 0;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 0;
        public static int GradientColor_android_startY = 0;
        public static int GradientColor_android_tileMode = 0;
        public static int GradientColor_android_type = 0;

        private styleable() {
        }

        static {
            styleable.ColorStateListItem_android_color = 0;
            styleable.ColorStateListItem_android_alpha = 1;
            styleable.ColorStateListItem_android_lStar = 2;
            styleable.ColorStateListItem_alpha = 3;
            styleable.ColorStateListItem_lStar = 4;
            styleable.ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968617, 2130968739};
            styleable.FontFamily = new int[]{2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717};
            styleable.FontFamilyFont_android_font = 0;
            styleable.FontFamilyFont_android_fontWeight = 1;
            styleable.FontFamilyFont_android_fontStyle = 2;
            styleable.FontFamilyFont_android_ttcIndex = 3;
            styleable.FontFamilyFont_android_fontVariationSettings = 4;
            styleable.FontFamilyFont_font = 5;
            styleable.FontFamilyFont_fontStyle = 6;
            styleable.FontFamilyFont_fontVariationSettings = 7;
            styleable.FontFamilyFont_fontWeight = 8;
            styleable.FontFamilyFont_ttcIndex = 9;
            styleable.FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968709, 2130968718, 2130968719, 2130968720, 2130968869};
            styleable.FontFamily_fontProviderAuthority = 0;
            styleable.FontFamily_fontProviderCerts = 1;
            styleable.FontFamily_fontProviderFetchStrategy = 2;
            styleable.FontFamily_fontProviderFetchTimeout = 3;
            styleable.FontFamily_fontProviderPackage = 4;
            styleable.FontFamily_fontProviderQuery = 5;
            styleable.FontFamily_fontProviderSystemFontFamily = 6;
            styleable.Fragment_android_name = 0;
            styleable.Fragment_android_id = 1;
            styleable.Fragment_android_tag = 2;
            styleable.Fragment = new int[]{16842755, 16842960, 16842961};
            styleable.FragmentContainerView_android_name = 0;
            styleable.FragmentContainerView_android_tag = 1;
            styleable.FragmentContainerView = new int[]{16842755, 16842961};
            styleable.GradientColor_android_startColor = 0;
            styleable.GradientColor_android_endColor = 1;
            styleable.GradientColor_android_type = 2;
            styleable.GradientColor_android_centerX = 3;
            styleable.GradientColor_android_centerY = 4;
            styleable.GradientColor_android_gradientRadius = 5;
            styleable.GradientColor_android_tileMode = 6;
            styleable.GradientColor_android_centerColor = 7;
            styleable.GradientColor_android_startX = 8;
            styleable.GradientColor_android_startY = 9;
            styleable.GradientColor_android_endX = 10;
            styleable.GradientColor_android_endY = 11;
            styleable.GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            styleable.GradientColorItem_android_color = 0;
            styleable.GradientColorItem_android_offset = 1;
            styleable.GradientColorItem = new int[]{16843173, 16844052};
        }
    }
}
