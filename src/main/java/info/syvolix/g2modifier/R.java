package info.syvolix.g2modifier;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ctl_accent = 2130903044;
        public static int ctl_background = 2130903045;
        public static int ctl_panel = 2130903046;
        public static int ctl_text_primary = 2130903047;
        public static int ctl_text_secondary = 2130903048;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ctl_cyber_stefania_command_center = 2131034113;
        public static int ctl_cyber_stefania_neon_kyiv = 2131034114;
        public static int ctl_cyber_stefania_orbit = 2131034115;
        public static int ctl_home_icon = 2131034116;
        public static int ctl_syvolix_modifier_rtg2_banner = 2131034117;
        public static int ctl_syvolix_modifier_rtg2_icon = 2131034118;
        public static int ctl_syvolix_modifier_x11_banner = 2131034119;
        public static int ctl_syvolix_modifier_x11_icon = 2131034120;
        public static int menu_icons = 2131034128;
    }

    public static final class raw {
        private raw() {
        }

        public static int ctl_home_update_public_key = 2131296256;
        public static int ctl_update_public_key = 2131296257;
        public static int ctl_x11 = 2131296258;
        public static int ctl_x11_app_bundle_migration = 2131296259;
        public static int ctl_x11_sleep_migration = 2131296260;
    }

    public static final class string {
        private string() {
        }

        public static int ctl_aisr_desc = 2131361817;
        public static int ctl_aisr_title = 2131361818;
        public static int ctl_app_name = 2131361819;
        public static int ctl_apply = 2131361820;
        public static int ctl_audit_checking = 2131361821;
        public static int ctl_block = 2131361822;
        public static int ctl_block_old_su = 2131361823;
        public static int ctl_blocked_message = 2131361824;
        public static int ctl_boot_applying = 2131361825;
        public static int ctl_boot_channel = 2131361826;
        public static int ctl_boot_channel_description = 2131361827;
        public static int ctl_bootanimation_desc = 2131361828;
        public static int ctl_bootanimation_title = 2131361829;
        public static int ctl_built_in_open_failed = 2131361830;
        public static int ctl_channel_main = 2131361831;
        public static int ctl_channel_ua = 2131361832;
        public static int ctl_check_again = 2131361833;
        public static int ctl_check_updates = 2131361834;
        public static int ctl_choose_wallpaper = 2131361835;
        public static int ctl_close = 2131361836;
        public static int ctl_close_adb = 2131361837;
        public static int ctl_close_adb_button = 2131361838;
        public static int ctl_close_adb_desc = 2131361839;
        public static int ctl_component_progress = 2131361840;
        public static int ctl_components_header = 2131361841;
        public static int ctl_current_suffix = 2131361842;
        public static int ctl_cyber_stefania = 2131361843;
        public static int ctl_disabled = 2131361844;
        public static int ctl_done = 2131361845;
        public static int ctl_enabled = 2131361846;
        public static int ctl_error_code_detail = 2131361847;
        public static int ctl_error_with_detail = 2131361848;
        public static int ctl_hardening_desc = 2131361849;
        public static int ctl_hardening_title = 2131361850;
        public static int ctl_image_open_failed = 2131361851;
        public static int ctl_images_not_found = 2131361852;
        public static int ctl_install_animation = 2131361853;
        public static int ctl_install_hardening = 2131361854;
        public static int ctl_install_light_sleep = 2131361855;
        public static int ctl_install_stesh = 2131361856;
        public static int ctl_install_subscriptions = 2131361857;
        public static int ctl_install_tv_boxes = 2131361858;
        public static int ctl_install_updates = 2131361859;
        public static int ctl_installing_modifier = 2131361860;
        public static int ctl_light_sleep_module = 2131361861;
        public static int ctl_light_sleep_module_desc = 2131361862;
        public static int ctl_link_open_failed = 2131361863;
        public static int ctl_magisk_active = 2131361864;
        public static int ctl_magisk_flash_required = 2131361865;
        public static int ctl_magisk_not_installed = 2131361866;
        public static int ctl_magisk_not_ready = 2131361867;
        public static int ctl_modifier_reopen = 2131361868;
        public static int ctl_modules_reboot = 2131361869;
        public static int ctl_open = 2131361870;
        public static int ctl_open_magisk = 2131361871;
        public static int ctl_open_technozonua = 2131361872;
        public static int ctl_open_until_reboot = 2131361873;
        public static int ctl_open_zorronder = 2131361874;
        public static int ctl_overlay_service_description = 2131361875;
        public static int ctl_overlay_toggle_label = 2131361876;
        public static int ctl_persistent_adb = 2131361877;
        public static int ctl_persistent_adb_desc = 2131361878;
        public static int ctl_preparing = 2131361879;
        public static int ctl_profile_version = 2131361880;
        public static int ctl_ready = 2131361881;
        public static int ctl_recent_close_list = 2131361882;
        public static int ctl_recent_empty = 2131361883;
        public static int ctl_recent_error = 2131361884;
        public static int ctl_recent_hint = 2131361885;
        public static int ctl_recent_title = 2131361886;
        public static int ctl_recents_desc = 2131361887;
        public static int ctl_recents_title = 2131361888;
        public static int ctl_refresh_audit = 2131361889;
        public static int ctl_refresh_list = 2131361890;
        public static int ctl_remote_keys_description = 2131361891;
        public static int ctl_remove_aptoide = 2131361892;
        public static int ctl_remove_aptoide_button = 2131361893;
        public static int ctl_remove_aptoide_desc = 2131361894;
        public static int ctl_render_1080_description = 2131361895;
        public static int ctl_render_1080_title = 2131361896;
        public static int ctl_restore_standard_wallpaper = 2131361897;
        public static int ctl_root_builtin = 2131361898;
        public static int ctl_root_checking = 2131361899;
        public static int ctl_root_guard_desc = 2131361900;
        public static int ctl_root_guard_title = 2131361901;
        public static int ctl_root_magisk_checking = 2131361902;
        public static int ctl_root_unavailable = 2131361903;
        public static int ctl_searching_images = 2131361904;
        public static int ctl_section_audit = 2131361905;
        public static int ctl_section_home = 2131361906;
        public static int ctl_section_magisk = 2131361907;
        public static int ctl_section_modifications = 2131361908;
        public static int ctl_section_root = 2131361909;
        public static int ctl_section_security = 2131361910;
        public static int ctl_section_stesh = 2131361911;
        public static int ctl_section_update = 2131361912;
        public static int ctl_signed_update_desc = 2131361913;
        public static int ctl_sleep_desc = 2131361914;
        public static int ctl_sleep_title = 2131361915;
        public static int ctl_stesh_desc = 2131361916;
        public static int ctl_subscriptions_desc = 2131361917;
        public static int ctl_subscriptions_title = 2131361918;
        public static int ctl_temporary_adb = 2131361919;
        public static int ctl_temporary_adb_desc = 2131361920;
        public static int ctl_tv_boxes_desc = 2131361921;
        public static int ctl_tv_boxes_title = 2131361922;
        public static int ctl_unknown_sources = 2131361923;
        public static int ctl_unknown_sources_desc = 2131361924;
        public static int ctl_update_available = 2131361925;
        public static int ctl_update_channel = 2131361926;
        public static int ctl_update_checking = 2131361927;
        public static int ctl_update_current = 2131361928;
        public static int ctl_update_downloading = 2131361929;
        public static int ctl_update_failed = 2131361930;
        public static int ctl_update_installed = 2131361931;
        public static int ctl_update_opened = 2131361932;
        public static int ctl_update_security = 2131361933;
        public static int ctl_update_title = 2131361934;
        public static int ctl_usb_pictures = 2131361935;
        public static int ctl_voice_desc = 2131361936;
        public static int ctl_volume_desc = 2131361937;
        public static int ctl_volume_title = 2131361938;
        public static int ctl_wallpaper_command_center = 2131361939;
        public static int ctl_wallpaper_description = 2131361940;
        public static int ctl_wallpaper_installed = 2131361941;
        public static int ctl_wallpaper_neon_kyiv = 2131361942;
        public static int ctl_wallpaper_none = 2131361943;
        public static int ctl_wallpaper_opened = 2131361944;
        public static int ctl_wallpaper_orbit = 2131361945;
        public static int ctl_wallpaper_panel_desc = 2131361946;
        public static int ctl_wallpaper_preview = 2131361947;
        public static int ctl_wallpaper_standard_installed = 2131361948;
        public static int ctl_wallpaper_standard_restored = 2131361949;
        public static int ctl_wallpaper_title = 2131361950;
        public static int ctl_youtube_ukraine = 2131361951;
    }

    public static final class style {
        private style() {
        }

        public static int ctl_Activity_Basic = 2131427335;
        public static int ctl_Activity_Dark = 2131427336;
        public static int ctl_Activity_Light = 2131427337;
        public static int ctl_Dialog_Basic = 2131427338;
        public static int ctl_Dialog_Dark = 2131427339;
        public static int ctl_Dialog_Light = 2131427340;
        public static int ctl_Theme_SteshModifier = 2131427341;
        public static int ctl_Theme_SteshModifier_Transparent = 2131427342;
    }

    public static final class xml {
        private xml() {
        }

        public static int ctl_accessibility_service = 2131558400;
        public static int ctl_file_paths = 2131558401;
        public static int ctl_remote_keys = 2131558402;
        public static int ctl_x11_layouts = 2131558403;
    }
}
