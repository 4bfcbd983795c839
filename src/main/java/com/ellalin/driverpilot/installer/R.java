package com.ellalin.driverpilot.installer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2130837506;
        public static int button_action_text = 2130837507;
        public static int button_disabled_fill = 2130837508;
        public static int button_disabled_stroke = 2130837509;
        public static int button_disabled_text = 2130837510;
        public static int button_text = 2130837511;
        public static int cyan = 2130837514;
        public static int divider = 2130837515;
        public static int green = 2130837516;
        public static int green_dark = 2130837517;
        public static int red = 2130837520;
        public static int surface = 2130837521;
        public static int surface_elevated = 2130837522;
        public static int text_primary = 2130837523;
        public static int text_secondary = 2130837524;
        public static int warning = 2130837525;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_button_action = 2130968576;
        public static int bg_button_disabled = 2130968577;
        public static int bg_button_primary = 2130968578;
        public static int bg_button_secondary = 2130968579;
        public static int bg_button_update_glow = 2130968580;
        public static int bg_card = 2130968581;
        public static int bg_chip = 2130968582;
        public static int bg_chip_selected = 2130968583;
        public static int bg_chip_selector = 2130968584;
        public static int bg_error = 2130968585;
        public static int bg_step_number = 2130968586;
        public static int bg_success = 2130968587;
        public static int bg_update_glow_halo = 2130968588;
        public static int ic_guide_accessibility = 2130968595;
        public static int ic_guide_autostart = 2130968596;
        public static int ic_guide_battery = 2130968597;
        public static int ic_guide_lock = 2130968598;
        public static int ic_guide_notifications = 2130968599;
        public static int ic_guide_overlay = 2130968600;
        public static int ic_launcher_background = 2130968601;
        public static int ic_launcher_foreground = 2130968602;

        private drawable() {
        }
    }

    public static final class id {
        public static int availableStatus = 2131034151;
        public static int brandCard = 2131034153;
        public static int brandHonor = 2131034154;
        public static int brandHuawei = 2131034155;
        public static int brandOppo = 2131034156;
        public static int brandOther = 2131034157;
        public static int brandPrompt = 2131034158;
        public static int brandRedmi = 2131034159;
        public static int brandSamsung = 2131034160;
        public static int brandXiaomi = 2131034161;
        public static int deviceInfo = 2131034163;
        public static int errorCard = 2131034166;
        public static int errorText = 2131034167;
        public static int errorTitle = 2131034168;
        public static int guideBack = 2131034170;
        public static int guideFamily = 2131034171;
        public static int guideIntro = 2131034172;
        public static int guideSteps = 2131034173;
        public static int guideTitle = 2131034174;
        public static int helperButton = 2131034175;
        public static int installButton = 2131034180;
        public static int installedStatus = 2131034181;
        public static int openGuideButton = 2131034189;
        public static int progress = 2131034190;
        public static int safety = 2131034193;
        public static int statusText = 2131034194;
        public static int stepDetail = 2131034195;
        public static int stepIcon = 2131034196;
        public static int stepNumber = 2131034197;
        public static int stepOpen = 2131034198;
        public static int stepPickHint = 2131034199;
        public static int stepTitle = 2131034200;
        public static int subtitle = 2131034201;
        public static int title = 2131034218;
        public static int updateButton = 2131034219;
        public static int updateGlow = 2131034220;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        public static int activity_oem_guide = 2131165185;
        public static int item_oem_step = 2131165189;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_install = 2131296256;
        public static int action_legacy_install = 2131296257;
        public static int action_open_guide = 2131296258;
        public static int action_open_permission = 2131296259;
        public static int action_retry = 2131296260;
        public static int action_update = 2131296261;
        public static int app_name = 2131296263;
        public static int available_loading = 2131296264;
        public static int available_unknown = 2131296265;
        public static int available_version = 2131296266;
        public static int brand_hint = 2131296267;
        public static int brand_honor = 2131296268;
        public static int brand_huawei = 2131296269;
        public static int brand_oppo = 2131296270;
        public static int brand_other = 2131296271;
        public static int brand_prompt = 2131296272;
        public static int brand_redmi = 2131296273;
        public static int brand_samsung = 2131296274;
        public static int brand_xiaomi = 2131296275;
        public static int compat_checking = 2131296283;
        public static int compat_permission_no = 2131296284;
        public static int compat_permission_yes = 2131296285;
        public static int compat_summary = 2131296286;
        public static int empty_network_hint = 2131296287;
        public static int empty_retry_hint = 2131296288;
        public static int error_cert = 2131296289;
        public static int error_confirmation_launch = 2131296290;
        public static int error_download = 2131296291;
        public static int error_generic = 2131296292;
        public static int error_hash = 2131296293;
        public static int error_metadata = 2131296294;
        public static int error_missing_confirmation = 2131296295;
        public static int error_package = 2131296296;
        public static int error_permission = 2131296297;
        public static int error_session_start = 2131296298;
        public static int error_signature = 2131296299;
        public static int error_title = 2131296300;
        public static int guide_back = 2131296301;
        public static int guide_intro = 2131296302;
        public static int guide_list_hint = 2131296303;
        public static int guide_open_setting = 2131296304;
        public static int guide_tap_driver_pilot = 2131296305;
        public static int guide_title = 2131296306;
        public static int installed_missing = 2131296307;
        public static int installed_version = 2131296308;
        public static int permission_granted = 2131296309;
        public static int permission_granted_title = 2131296310;
        public static int permission_tap_hint = 2131296311;
        public static int progress_download = 2131296312;
        public static int progress_download_bytes = 2131296313;
        public static int progress_install = 2131296314;
        public static int progress_metadata = 2131296315;
        public static int progress_permission = 2131296316;
        public static int progress_session_install = 2131296317;
        public static int progress_user_confirmation = 2131296318;
        public static int progress_verify = 2131296319;
        public static int safety = 2131296320;
        public static int status_downgrade_blocked = 2131296322;
        public static int status_install_failed = 2131296323;
        public static int status_install_success = 2131296324;
        public static int status_ready = 2131296325;
        public static int status_up_to_date = 2131296326;
        public static int status_update = 2131296327;
        public static int subtitle = 2131296328;
        public static int title = 2131296329;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DriverPilotInstaller = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }
}
