package org.lorrenor.photoczip;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int contrast_saturation = 2130903040;
        public static final int flash = 2130903041;
        public static final int iso = 2130903042;
        public static final int sharpness = 2130903043;
        public static final int white_balance = 2130903044;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 2131099693;
        public static final int colorPrimary = 2131099694;
        public static final int colorPrimaryDark = 2131099695;
        public static final int highlight = 2131099753;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;
        public static final int appbar_padding_top = 2131165267;
        public static final int editText = 2131165331;
        public static final int edit_text_padding = 2131165332;
        public static final int fab_margin = 2131165333;
        public static final int seekbar_value = 2131165985;
        public static final int textView = 2131165986;
        public static final int text_margin = 2131165987;
        public static final int titleView = 2131165988;
        public static final int widget_margin = 2131165997;
        public static final int widget_text_margin = 2131165998;
        public static final int widget_text_size = 2131165999;
    }

    public static final class drawable {
        private drawable() {}

        public static final int circular_progress_bar = 2131230849;
        public static final int ic_all = 2131230876;
        public static final int ic_camera = 2131230879;
        public static final int ic_check = 2131230880;
        public static final int ic_clear = 2131230881;
        public static final int ic_collections = 2131230884;
        public static final int ic_delete = 2131230885;
        public static final int ic_flip = 2131230886;
        public static final int ic_menu = 2131230891;
        public static final int ic_rotate_left = 2131230896;
        public static final int ic_rotate_right = 2131230897;
        public static final int ic_sdcard = 2131230898;
        public static final int ic_sort = 2131230900;
        public static final int ic_tune = 2131230901;
        public static final int pcamera_512 = 2131230973;
    }

    public static final class id {
        private id() {}

        public static final int RelativeLayout1 = 2131296263;
        public static final int action_settings = 2131296321;
        public static final int appbar = 2131296335;
        public static final int camera_widget_layout = 2131296351;
        public static final int card_view = 2131296353;
        public static final int config_dimension_label = 2131296371;
        public static final int config_dimension_value = 2131296372;
        public static final int config_msg_label = 2131296373;
        public static final int config_percentage_label = 2131296374;
        public static final int config_percentage_value = 2131296375;
        public static final int config_quality_label = 2131296376;
        public static final int config_quality_value = 2131296377;
        public static final int container = 2131296380;
        public static final int dialog_cancel = 2131296407;
        public static final int dialog_config_cancel = 2131296408;
        public static final int dialog_config_ok = 2131296409;
        public static final int dialog_config_title = 2131296410;
        public static final int dialog_file_rename = 2131296411;
        public static final int dialog_filename = 2131296412;
        public static final int dialog_msg = 2131296413;
        public static final int dialog_ok = 2131296414;
        public static final int dialog_pb = 2131296415;
        public static final int editText_prompt_dimension = 2131296433;
        public static final int editText_prompt_filesize = 2131296434;
        public static final int editText_prompt_quality = 2131296435;
        public static final int fab = 2131296447;
        public static final int gifImageView = 2131296466;
        public static final int grid_compress_cancel = 2131296471;
        public static final int grid_compress_ok = 2131296472;
        public static final int image_details_aperture = 2131296490;
        public static final int image_details_contrast = 2131296491;
        public static final int image_details_date = 2131296492;
        public static final int image_details_flash = 2131296493;
        public static final int image_details_focallength = 2131296494;
        public static final int image_details_iso = 2131296495;
        public static final int image_details_maker = 2131296496;
        public static final int image_details_model = 2131296497;
        public static final int image_details_saturation = 2131296498;
        public static final int image_details_sharpness = 2131296499;
        public static final int image_details_title = 2131296500;
        public static final int image_details_whitebalance = 2131296501;
        public static final int image_flip = 2131296502;
        public static final int image_list_recyclerview = 2131296503;
        public static final int image_list_swipe_refresh_layout = 2131296504;
        public static final int image_menu_layout = 2131296505;
        public static final int image_preview = 2131296506;
        public static final int image_rotate_done = 2131296507;
        public static final int image_rotate_left = 2131296508;
        public static final int image_rotate_reset = 2131296509;
        public static final int image_rotate_right = 2131296510;
        public static final int image_tune = 2131296511;
        public static final int img_folder = 2131296512;
        public static final int img_grid_detail = 2131296513;
        public static final int img_grid_path = 2131296514;
        public static final int img_grid_recycler_view = 2131296515;
        public static final int img_grid_thumbnail = 2131296516;
        public static final int img_grid_tick = 2131296517;
        public static final int img_num = 2131296518;
        public static final int img_path = 2131296519;
        public static final int img_sdcard = 2131296520;
        public static final int img_thumbnail = 2131296521;
        public static final int label_img_dimension = 2131296538;
        public static final int label_img_filesize = 2131296539;
        public static final int label_img_quality = 2131296540;
        public static final int main_content = 2131296556;
        public static final int menu_clear_all = 2131296582;
        public static final int menu_delete = 2131296583;
        public static final int menu_delete_all = 2131296584;
        public static final int menu_rename = 2131296585;
        public static final int menu_select_all = 2131296586;
        public static final int menu_share = 2131296587;
        public static final int menu_sorting = 2131296588;
        public static final int optimized_filedate = 2131296655;
        public static final int optimized_filename = 2131296656;
        public static final int optimized_filesize = 2131296657;
        public static final int optimized_path = 2131296658;
        public static final int optimized_recycler_view = 2131296659;
        public static final int optimized_swipe_refresh_layout = 2131296660;
        public static final int optimized_thumbnail = 2131296661;
        public static final int preview_container = 2131296684;
        public static final int progressBar_loading = 2131296685;
        public static final int section_label = 2131296722;
        public static final int seekbar_img_dimension = 2131296724;
        public static final int seekbar_img_filesize = 2131296725;
        public static final int seekbar_img_quality = 2131296726;
        public static final int submenu_sort_by_date = 2131296762;
        public static final int submenu_sort_by_name = 2131296763;
        public static final int submenu_sort_by_size = 2131296764;
        public static final int summary_img_dimension = 2131296767;
        public static final int summary_img_filesize = 2131296768;
        public static final int summary_img_quality = 2131296769;
        public static final int tabs = 2131296772;
        public static final int textView_prompt_dimension = 2131296794;
        public static final int textView_prompt_filesize = 2131296795;
        public static final int textView_prompt_quality = 2131296796;
        public static final int text_id = 2131296797;
        public static final int toolbar = 2131296813;
        public static final int value_img_dimension = 2131296831;
        public static final int value_img_filesize = 2131296832;
        public static final int value_img_quality = 2131296833;
        public static final int widget_image_icon = 2131296842;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_imagegrid = 2131492892;
        public static final int activity_imagegrid_item = 2131492893;
        public static final int activity_main = 2131492894;
        public static final int camera_widget = 2131492895;
        public static final int dialog_compress = 2131492912;
        public static final int dialog_config = 2131492913;
        public static final int dialog_file_rename = 2131492914;
        public static final int dialog_img_tag_edit = 2131492915;
        public static final int fragment_image_optimized_list = 2131492917;
        public static final int fragment_image_optimized_list_item = 2131492918;
        public static final int fragment_imagelist = 2131492919;
        public static final int fragment_imagelist_item = 2131492920;
        public static final int fragment_main = 2131492921;
        public static final int image_fullscreen_gif = 2131492923;
        public static final int image_fullscreen_preview = 2131492924;
        public static final int image_fullscreen_preview_item = 2131492925;
        public static final int pref_img_dimension = 2131492983;
        public static final int pref_img_filesize = 2131492984;
        public static final int pref_img_quality = 2131492985;
        public static final int pref_prompt_dimension = 2131492986;
        public static final int pref_prompt_filesize = 2131492987;
        public static final int pref_prompt_quality = 2131492988;
    }

    public static final class menu {
        private menu() {}

        public static final int menu_image_grid = 2131623936;
        public static final int menu_main = 2131623937;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131689472;
    }

    public static final class string {
        private string() {}

        public static final int action_clear_all = 2131820571;
        public static final int action_delete = 2131820572;
        public static final int action_delete_all = 2131820573;
        public static final int action_rename = 2131820574;
        public static final int action_select_all = 2131820575;
        public static final int action_settings = 2131820576;
        public static final int action_share = 2131820577;
        public static final int action_sorting = 2131820578;
        public static final int app_name = 2131820580;
        public static final int btn_background = 2131820588;
        public static final int btn_cancel = 2131820589;
        public static final int btn_compress = 2131820590;
        public static final int btn_done = 2131820591;
        public static final int btn_edit = 2131820592;
        public static final int btn_ok = 2131820593;
        public static final int btn_reset = 2131820594;
        public static final int default_web_client_id = 2131820618;
        public static final int descr_image = 2131820619;
        public static final int descr_sdcard = 2131820620;
        public static final int dialog_config_desc = 2131820621;
        public static final int dialog_config_msg = 2131820622;
        public static final int error_camera_permission = 2131820624;
        public static final int error_codec_compression = 2131820625;
        public static final int error_codec_rotate = 2131820626;
        public static final int error_codec_value = 2131820627;
        public static final int error_img_edit_png = 2131820629;
        public static final int error_overwrite_support = 2131820630;
        public static final int error_storage_permission = 2131820631;
        public static final int firebase_database_url = 2131820636;
        public static final int gcm_defaultSenderId = 2131820637;
        public static final int google_api_key = 2131820638;
        public static final int google_app_id = 2131820639;
        public static final int google_crash_reporting_api_key = 2131820640;
        public static final int google_storage_bucket = 2131820641;
        public static final int pref_category_image = 2131820751;
        public static final int pref_category_others = 2131820752;
        public static final int pref_category_storage = 2131820753;
        public static final int pref_dialog_setting_reset = 2131820754;
        public static final int pref_header_general = 2131820755;
        public static final int pref_img_copyright_text_default = 2131820756;
        public static final int pref_img_dimension_default = 2131820757;
        public static final int pref_img_dimension_max = 2131820758;
        public static final int pref_img_dimension_min = 2131820759;
        public static final int pref_img_filesize_default = 2131820760;
        public static final int pref_img_filesize_max = 2131820761;
        public static final int pref_img_filesize_min = 2131820762;
        public static final int pref_img_percentage_default = 2131820763;
        public static final int pref_img_prefix_default = 2131820764;
        public static final int pref_img_quality_default = 2131820765;
        public static final int pref_img_quality_max = 2131820766;
        public static final int pref_img_quality_min = 2131820767;
        public static final int pref_img_suffix_default = 2131820768;
        public static final int pref_img_watermark_text_default = 2131820769;
        public static final int pref_img_zip_text_default = 2131820770;
        public static final int pref_key_img_add_copyright = 2131820771;
        public static final int pref_key_img_add_watermark = 2131820772;
        public static final int pref_key_img_convert_png = 2131820773;
        public static final int pref_key_img_copyright_text = 2131820774;
        public static final int pref_key_img_dimension = 2131820775;
        public static final int pref_key_img_filesize = 2131820776;
        public static final int pref_key_img_overwrite = 2131820777;
        public static final int pref_key_img_percentage = 2131820778;
        public static final int pref_key_img_popup_config = 2131820779;
        public static final int pref_key_img_prefix = 2131820780;
        public static final int pref_key_img_quality = 2131820781;
        public static final int pref_key_img_rename = 2131820782;
        public static final int pref_key_img_retain_exif = 2131820783;
        public static final int pref_key_img_suffix = 2131820784;
        public static final int pref_key_img_watermark_text = 2131820785;
        public static final int pref_key_img_zip = 2131820786;
        public static final int pref_key_img_zip_text = 2131820787;
        public static final int pref_key_keep_dimension = 2131820788;
        public static final int pref_key_reduce_by_long_side = 2131820789;
        public static final int pref_key_resize_by_file_size = 2131820790;
        public static final int pref_key_resize_by_percentage = 2131820791;
        public static final int pref_key_setting_reset = 2131820792;
        public static final int pref_key_storage = 2131820793;
        public static final int pref_summary_img_add_copyright = 2131820794;
        public static final int pref_summary_img_add_watermark = 2131820795;
        public static final int pref_summary_img_convert_png = 2131820796;
        public static final int pref_summary_img_dimension = 2131820797;
        public static final int pref_summary_img_filesize = 2131820798;
        public static final int pref_summary_img_keep_dimension = 2131820799;
        public static final int pref_summary_img_overwrite = 2131820800;
        public static final int pref_summary_img_popup_config = 2131820801;
        public static final int pref_summary_img_quality = 2131820802;
        public static final int pref_summary_img_reduce_by_long_side = 2131820803;
        public static final int pref_summary_img_rename = 2131820804;
        public static final int pref_summary_img_resize_by_file_size = 2131820805;
        public static final int pref_summary_img_resize_by_percentage = 2131820806;
        public static final int pref_summary_img_retain_exif = 2131820807;
        public static final int pref_summary_img_storage = 2131820808;
        public static final int pref_summary_img_zip = 2131820809;
        public static final int pref_summary_setting_reset = 2131820810;
        public static final int pref_title_img_add_copyright = 2131820811;
        public static final int pref_title_img_add_watermark = 2131820812;
        public static final int pref_title_img_convert_png = 2131820813;
        public static final int pref_title_img_copyright_text = 2131820814;
        public static final int pref_title_img_dimension = 2131820815;
        public static final int pref_title_img_filesize = 2131820816;
        public static final int pref_title_img_keep_dimension = 2131820817;
        public static final int pref_title_img_overwrite = 2131820818;
        public static final int pref_title_img_percentage = 2131820819;
        public static final int pref_title_img_popup_config = 2131820820;
        public static final int pref_title_img_prefix = 2131820821;
        public static final int pref_title_img_quality = 2131820822;
        public static final int pref_title_img_reduce_by_long_side = 2131820823;
        public static final int pref_title_img_rename = 2131820824;
        public static final int pref_title_img_resize_by_file_size = 2131820825;
        public static final int pref_title_img_resize_by_percentage = 2131820826;
        public static final int pref_title_img_retain_exif = 2131820827;
        public static final int pref_title_img_storage = 2131820828;
        public static final int pref_title_img_suffix = 2131820829;
        public static final int pref_title_img_watermark_text = 2131820830;
        public static final int pref_title_img_zip = 2131820831;
        public static final int pref_title_img_zip_text = 2131820832;
        public static final int pref_title_setting_reset = 2131820833;
        public static final int project_id = 2131820835;
        public static final int string_compression_cancel = 2131820843;
        public static final int string_compression_complete = 2131820844;
        public static final int string_compression_error = 2131820845;
        public static final int string_compression_init = 2131820846;
        public static final int string_compression_progress = 2131820847;
        public static final int string_config_title = 2131820848;
        public static final int string_gif_image_details_frames = 2131820849;
        public static final int string_image_details_aperture = 2131820850;
        public static final int string_image_details_contrast = 2131820851;
        public static final int string_image_details_date = 2131820852;
        public static final int string_image_details_exposuretime = 2131820853;
        public static final int string_image_details_flash = 2131820854;
        public static final int string_image_details_focallength = 2131820855;
        public static final int string_image_details_gps = 2131820856;
        public static final int string_image_details_iso = 2131820857;
        public static final int string_image_details_maker = 2131820858;
        public static final int string_image_details_model = 2131820859;
        public static final int string_image_details_orientation = 2131820860;
        public static final int string_image_details_path = 2131820861;
        public static final int string_image_details_resolution = 2131820862;
        public static final int string_image_details_saturation = 2131820863;
        public static final int string_image_details_sharpness = 2131820864;
        public static final int string_image_details_size = 2131820865;
        public static final int string_image_details_title = 2131820866;
        public static final int string_image_details_whitebalance = 2131820867;
        public static final int string_new_folder = 2131820868;
        public static final int string_new_folder_fail = 2131820869;
        public static final int string_new_folder_name = 2131820870;
        public static final int string_open = 2131820871;
        public static final int string_save_as = 2131820872;
        public static final int string_select_folder = 2131820873;
        public static final int string_zip_done = 2131820874;
        public static final int string_zip_error_1 = 2131820875;
        public static final int string_zip_error_2 = 2131820876;
        public static final int submenu_sort_by_date = 2131820877;
        public static final int submenu_sort_by_name = 2131820878;
        public static final int submenu_sort_by_size = 2131820879;
        public static final int tab_album = 2131820881;
        public static final int tab_optimized = 2131820882;
        public static final int title_activity_settings = 2131820883;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 2131886091;
        public static final int AppTheme_AppBarOverlay = 2131886092;
        public static final int AppTheme_NoActionBar = 2131886093;
        public static final int AppTheme_PopupOverlay = 2131886094;
    }

    public static final class xml {
        private xml() {}

        public static final int camera_widget_info = 2132017152;
        public static final int pref_general = 2132017153;
        public static final int provider_paths = 2132017154;
    }
}
