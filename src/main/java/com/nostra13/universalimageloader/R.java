package com.nostra13.universalimageloader;

public final class R
{
    private R()
    {

    }

    public static final class bool
    {
        private bool()
        {

        }

        public static final int abc_action_bar_embed_tabs = 2131034116;
    }

    public static final class color
    {
        private color()
        {

        }

        public static final int notification_action_color_filter = 2131099778;
        public static final int notification_icon_bg_color = 2131099780;
        public static final int notification_material_background_media_default_color = 2131099781;
        public static final int primary_text_default_material_dark = 2131099789;
        public static final int ripple_material_light = 2131099796;
        public static final int secondary_text_default_material_dark = 2131099797;
        public static final int secondary_text_default_material_light = 2131099798;
    }

    public static final class dimen
    {
        private dimen()
        {

        }

        public static final int compat_button_inset_horizontal_material = 2131165268;
        public static final int compat_button_inset_vertical_material = 2131165269;
        public static final int compat_button_padding_horizontal_material = 2131165270;
        public static final int compat_button_padding_vertical_material = 2131165271;
        public static final int compat_control_corner_material = 2131165272;
        public static final int notification_action_icon_size = 2131165369;
        public static final int notification_action_text_size = 2131165370;
        public static final int notification_big_circle_margin = 2131165371;
        public static final int notification_content_margin_start = 2131165372;
        public static final int notification_large_icon_height = 2131165373;
        public static final int notification_large_icon_width = 2131165374;
        public static final int notification_main_column_padding_top = 2131165375;
        public static final int notification_media_narrow_margin = 2131165376;
        public static final int notification_right_icon_size = 2131165377;
        public static final int notification_right_side_padding_top = 2131165378;
        public static final int notification_small_icon_background_padding = 2131165379;
        public static final int notification_small_icon_size_as_large = 2131165380;
        public static final int notification_subtext_size = 2131165381;
        public static final int notification_top_pad = 2131165382;
        public static final int notification_top_pad_large_text = 2131165383;
    }

    public static final class drawable
    {
        private drawable()
        {

        }

        public static final int notification_action_background = 2131231202;
        public static final int notification_bg = 2131231203;
        public static final int notification_bg_low = 2131231204;
        public static final int notification_bg_low_normal = 2131231205;
        public static final int notification_bg_low_pressed = 2131231206;
        public static final int notification_bg_normal = 2131231207;
        public static final int notification_bg_normal_pressed = 2131231208;
        public static final int notification_icon_background = 2131231209;
        public static final int notification_template_icon_bg = 2131231210;
        public static final int notification_template_icon_low_bg = 2131231211;
        public static final int notification_tile_bg = 2131231212;
        public static final int notify_panel_notification_icon_bg = 2131231213;
    }

    public static final class id
    {
        private id()
        {

        }

        public static final int action0 = 2131296262;
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296282;
        public static final int async = 2131296295;
        public static final int blocking = 2131296301;
        public static final int cancel_action = 2131296348;
        public static final int chronometer = 2131296367;
        public static final int end_padder = 2131296424;
        public static final int forever = 2131296439;
        public static final int icon = 2131296455;
        public static final int icon_group = 2131296457;
        public static final int info = 2131296483;
        public static final int italic = 2131296493;
        public static final int line1 = 2131296507;
        public static final int line3 = 2131296508;
        public static final int media_actions = 2131296536;
        public static final int normal = 2131296622;
        public static final int notification_background = 2131296623;
        public static final int notification_main_column = 2131296624;
        public static final int notification_main_column_container = 2131296625;
        public static final int right_icon = 2131296648;
        public static final int right_side = 2131296649;
        public static final int status_bar_latest_event_content = 2131296703;
        public static final int tag_transition_group = 2131296724;
        public static final int text = 2131296726;
        public static final int text2 = 2131296727;
        public static final int time = 2131296784;
        public static final int title = 2131296785;
    }

    public static final class integer
    {
        private integer()
        {

        }

        public static final int cancel_button_image_alpha = 2131361804;
        public static final int status_bar_notification_info_maxnum = 2131361826;
    }

    public static final class layout
    {
        private layout()
        {

        }

        public static final int notification_action = 2131492992;
        public static final int notification_action_tombstone = 2131492993;
        public static final int notification_media_action = 2131492994;
        public static final int notification_media_cancel_action = 2131492995;
        public static final int notification_template_big_media = 2131492996;
        public static final int notification_template_big_media_custom = 2131492997;
        public static final int notification_template_big_media_narrow = 2131492998;
        public static final int notification_template_big_media_narrow_custom = 2131492999;
        public static final int notification_template_custom_big = 2131493000;
        public static final int notification_template_icon_group = 2131493001;
        public static final int notification_template_lines_media = 2131493002;
        public static final int notification_template_media = 2131493003;
        public static final int notification_template_media_custom = 2131493004;
        public static final int notification_template_part_chronometer = 2131493005;
        public static final int notification_template_part_time = 2131493006;
    }

    public static final class string
    {
        private string()
        {

        }

        public static final int status_bar_notification_info_overflow = 2131690205;
    }

    public static final class style
    {
        private style()
        {

        }

        public static final int TextAppearance_Compat_Notification = 2131755308;
        public static final int TextAppearance_Compat_Notification_Info = 2131755309;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131755310;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755311;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755312;
        public static final int TextAppearance_Compat_Notification_Media = 2131755313;
        public static final int TextAppearance_Compat_Notification_Time = 2131755314;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131755315;
        public static final int TextAppearance_Compat_Notification_Title = 2131755316;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131755317;
        public static final int Widget_Compat_NotificationActionContainer = 2131755472;
        public static final int Widget_Compat_NotificationActionText = 2131755473;
    }

    public static final class attr
    {
        private attr()
        {

        }

        public static final int font = 2130968779;
        public static final int fontProviderAuthority = 2130968781;
        public static final int fontProviderCerts = 2130968782;
        public static final int fontProviderFetchStrategy = 2130968783;
        public static final int fontProviderFetchTimeout = 2130968784;
        public static final int fontProviderPackage = 2130968785;
        public static final int fontProviderQuery = 2130968786;
        public static final int fontStyle = 2130968787;
        public static final int fontWeight = 2130968788;
    }

    public static final class styleable
    {
        private styleable()
        {

        }

        public static final int[] FontFamily = {
                2130968781,
                2130968782,
                2130968783,
                2130968784,
                2130968785,
                2130968786
        };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {
                16844082,
                16844083,
                16844095,
                2130968779,
                2130968787,
                2130968788
        };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
