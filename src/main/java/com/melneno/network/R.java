package com.melneno.network;

/**
 * Auto-generated file. DO NOT MODIFY
 *
 * This aapt-generated file simplifies programmatic access to resources.
 */
public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0b0000;
    }


    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0d0000;
    }


    public static final class id {
        private id() {
        }

        public static int age_selection_animator = 0x7f060028;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int age_mark = 0x7f050000;
    }
}
