package org.obvivio.field;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int obvivio_logo              = 0x7f050000;
        public static int ic_notification           = 0x7f050007;
        public static int launch_payouts            = 0x7f050008;
        public static int launch_reports            = 0x7f050009;
        public static int launch_training           = 0x7f05000a;
    }

    public static final class string {
        private string() { }

        public static int app_name                  = 0x7f0a0001;
    }

    public static final class style {
        private style() { }

        public static int Theme_Field               = 0x7f0b000a;
    }

    public static final class xml {
        private xml() { }

        public static int backup_rules              = 0x7f0d0000;
        public static int data_extraction_rules     = 0x7f0d0001;
        public static int file_paths                = 0x7f0d0002;
        public static int network_security_config   = 0x7f0d0003;
    }

    public static final class raw {
        private raw() { }

        public static int launch_melody             = 0x7f090000;
        public static int sectigo_server_auth_root_r46 = 0x7f090001;
    }
}
