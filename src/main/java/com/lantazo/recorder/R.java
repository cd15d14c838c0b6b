package com.lantazo.recorder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f060032;
        public static int iconBackground = 0x7f060063;
        public static int splashscreen_background = 0x7f0603ad;
    }

    public static final class drawable {
        private drawable() {}

        public static int __node_modules_pnpm_reactnavigationelements2925_reactnavigationnative733_reactnative0853_b_7bd5fee5b62cdef5e6356498d93eb04e_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080028;
        public static int __node_modules_pnpm_reactnavigationelements2925_reactnavigationnative733_reactnative0853_b_7bd5fee5b62cdef5e6356498d93eb04e_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080029;
        public static int __node_modules_pnpm_reactnavigationelements2925_reactnavigationnative733_reactnative0853_b_7bd5fee5b62cdef5e6356498d93eb04e_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08002a;
        public static int __node_modules_pnpm_reactnavigationelements2925_reactnavigationnative733_reactnative0853_b_7bd5fee5b62cdef5e6356498d93eb04e_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08002b;
        public static int __node_modules_pnpm_reactnavigationelements2925_reactnavigationnative733_reactnative0853_b_7bd5fee5b62cdef5e6356498d93eb04e_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08002c;
        public static int ic_launcher_background = 0x7f08009a;
        public static int rn_edit_text_material = 0x7f0800f3;
        public static int splashscreen_logo = 0x7f0800f5;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0a0045;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int accessibility_service_description = 0x7f11001b;
        public static int app_name = 0x7f11001e;
        public static int expo_system_ui_user_interface_style = 0x7f11005a;
        public static int react_native_dev_server_ip = 0x7f1100e4;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f12000d;
        public static int Theme_App_SplashScreen = 0x7f12025a;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 0x7f140000;
    }
}
