package com.microchip.bluetoothsmartdiscover;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165268;
        public static final int horizontal_page_margin = 2131165358;
        public static final int margin_huge = 2131165758;
        public static final int margin_large = 2131165759;
        public static final int margin_medium = 2131165760;
        public static final int margin_small = 2131165761;
        public static final int margin_tiny = 2131165762;
        public static final int vertical_page_margin = 2131166041;

        private dimen() {}
    }

    public static final class drawable {
        public static final int backgroundimage = 2131230863;
        public static final int backspace_icon = 2131230864;
        public static final int button_write = 2131230918;
        public static final int expander_ic_minimized = 2131230950;
        public static final int ic_more_icon = 2131231012;
        public static final int interval_icon = 2131231039;
        public static final int kbhide_icon = 2131231040;
        public static final int left_icon = 2131231046;
        public static final int microchiplogo = 2131231083;
        public static final int right_icon = 2131231178;
        public static final int rssi_icon = 2131231182;
        public static final int rssi_strength0 = 2131231183;
        public static final int rssi_strength100 = 2131231184;
        public static final int rssi_strength25 = 2131231185;
        public static final int rssi_strength50 = 2131231186;
        public static final int rssi_strength75 = 2131231187;
        public static final int rssi_strengthnil = 2131231188;
        public static final int splash = 2131231224;
        public static final int tile = 2131231236;

        private drawable() {}
    }

    public static final class id {
        public static final int action_search = 2131296352;
        public static final int characteristic_name = 2131296531;
        public static final int characteristic_notify = 2131296532;
        public static final int characteristic_properties = 2131296533;
        public static final int characteristic_read = 2131296534;
        public static final int characteristic_read_button = 2131296535;
        public static final int characteristic_read_label = 2131296536;
        public static final int characteristic_uuid = 2131296537;
        public static final int characteristic_uuid1 = 2131296538;
        public static final int characteristic_write = 2131296539;
        public static final int characteristic_write_button = 2131296540;
        public static final int characteristic_write_label = 2131296541;
        public static final int charcteristic_notify_switch = 2131296542;
        public static final int connection_state = 2131296588;
        public static final int data_value = 2131296615;
        public static final int device_address = 2131296646;
        public static final int device_interval = 2131296647;
        public static final int device_name = 2131296648;
        public static final int device_rssi = 2131296650;
        public static final int gatt_services_list = 2131296809;
        public static final int image_rssi = 2131296867;
        public static final int imageView = 2131296856;
        public static final int imageView2 = 2131296858;
        public static final int imageView3 = 2131296860;
        public static final int j_cell = 2131296893;
        public static final int keyboard_view = 2131296897;
        public static final int listHeader = 2131296935;
        public static final int menu_bond = 2131296986;
        public static final int menu_connect = 2131296987;
        public static final int menu_disconnect = 2131296988;
        public static final int menu_more = 2131296990;
        public static final int menu_refresh = 2131296992;
        public static final int menu_scan = 2131296993;
        public static final int menu_stop = 2131296994;
        public static final int menu_unbond = 2131296995;
        public static final int text3 = 2131297427;
        public static final int textView = 2131297435;
        public static final int textView10 = 2131297437;
        public static final int textView11 = 2131297438;
        public static final int textView12 = 2131297439;
        public static final int textView13 = 2131297440;
        public static final int textView14 = 2131297441;
        public static final int textView15 = 2131297442;
        public static final int textView16 = 2131297443;
        public static final int textView2 = 2131297444;
        public static final int textView3 = 2131297445;
        public static final int textView4 = 2131297446;
        public static final int textView5 = 2131297447;
        public static final int textView6 = 2131297448;
        public static final int textView7 = 2131297449;
        public static final int textView8 = 2131297450;
        public static final int textView9 = 2131297451;
        public static final int toolbar_title = 2131297495;

        private id() {}
    }

    public static final class layout {
        public static final int action_bar = 2131492894;
        public static final int actionbar_indeterminate_progress = 2131492896;
        public static final int activity_device_characteristic = 2131492920;
        public static final int gatt_services_characteristics = 2131493031;
        public static final int list_header = 2131493039;
        public static final int listitem_device = 2131493040;
        public static final int simple_expandable_list_item_3 = 2131493133;

        private layout() {}
    }

    public static final class menu {
        public static final int gatt_services = 2131623938;
        public static final int main = 2131623939;
        public static final int main_menu_items = 2131623940;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131951676;
        public static final int ble_not_supported = 2131951701;
        public static final int ble_scan_empty = 2131951702;
        public static final int connected = 2131951745;
        public static final int connecting = 2131951746;
        public static final int disconnected = 2131951806;
        public static final int error_bluetooth_not_supported = 2131951860;
        public static final int error_bluetooth_off = 2131951861;
        public static final int intro_message = 2131951910;
        public static final int label_data = 2131951915;
        public static final int label_device_address = 2131951916;
        public static final int label_device_name = 2131951917;
        public static final int label_state = 2131951918;
        public static final int menu_bond = 2131951969;
        public static final int menu_connect = 2131951970;
        public static final int menu_disconnect = 2131951972;
        public static final int menu_scan = 2131951973;
        public static final int menu_stop = 2131951974;
        public static final int menu_unbond = 2131951975;
        public static final int no_data = 2131952066;
        public static final int service_empty = 2131952144;
        public static final int smart_discover_version = 2131952152;
        public static final int smart_discovrey_title_devices = 2131952153;
        public static final int title_activity_device_characteristic = 2131952213;
        public static final int title_characteristic = 2131952217;
        public static final int title_control = 2131952219;
        public static final int unknown_characteristic = 2131952244;
        public static final int unknown_device = 2131952245;
        public static final int unknown_service = 2131952246;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2132017166;
        public static final int SplashTheme = 2132017581;
        public static final int Theme_Base = 2132017730;
        public static final int Theme_Sample = 2132017814;
        public static final int Widget = 2132017929;
        public static final int Widget_SampleMessage = 2132018313;
        public static final int Widget_SampleMessageTile = 2132018314;

        private style() {}
    }

    public static final class xml {
        public static final int keyboard_hex = 2132148225;
        public static final int popup = 2132148226;

        private xml() {}
    }
}
