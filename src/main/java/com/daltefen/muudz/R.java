package com.daltefen.muudz;

public final class R {

    /*** Drawables ***/
    public static final class drawable {
        public static final int about=0x7f020000;

        public static final int albumart_unknown   = 0x7f020001;
        public static final int divider_horizontal_dark = 0x7f020002;
        public static final int divider_vertical_bright = 0x7f020003;
        public static final int divider_vertical_dark   = 0x7f020004;
        public static final int launcher                = 0x7f020005;
        public static final int player_logo             = 0x7f020006;
        public static final int player_logo_vertical    = 0x7f020007;
        public static final int player_pause            = 0x7f020008;
        public static final int player_play             = 0x7f020009;
        public static final int player_stop             = 0x7f02000a;
        public static final int progress                = 0x7f02000b;
        public static final int reload                  = 0x7f02000c;
        public static final int settings                = 0x7f02000d;
        public static final int statusbar               = 0x7f02000e;
        public static final int tab_album_off           = 0x7f02000f;
        public static final int tab_album_on            = 0x7f020010;
        public static final int tab_album_selector      = 0x7f020011;
        public static final int tab_artist_off          = 0x7f020012;
        public static final int tab_artist_on           = 0x7f020013;
        public static final int tab_artist_selector     = 0x7f020014;
        public static final int tab_muudz_off           = 0x7f020015;
        public static final int tab_muudz_on            = 0x7f020016;
        public static final int tab_muudz_selector      = 0x7f020017;
        public static final int tab_title_off           = 0x7f020018;
        public static final int tab_title_on            = 0x7f020019;
        public static final int tab_title_selector      = 0x7f02001a;
        public static final int thumb                   = 0x7f02001b;
    }


    /*** Menu stuff ***/

    public static final class menu {

        public static final int chooser_menu=0x7f070000;
        public static final int muudz_menu=0x7f070001;
	    }

	    public static final class id {
        public static final int no_playlist=0x7f080013;

        public static final int album             = 0x7f080001;
        public static final int album_art         = 0x7f080003;
        public static final int album_frame       = 0x7f080000;
        public static final int no_album          = 0x7f080002;
        public static final int artist            = 0x7f080004;
        public static final int artist_frame      = 0x7f080006;
        public static final int empty             = 0x7f080008;
        public static final int no_artist         = 0x7f080007;
        public static final int title             = 0x7f080005;
        public static final int title_frame       = 0x7f080016;
        public static final int sorry             = 0x7f080015;

        public static final int host          = 0x7f080009;
        public static final int position      = 0x7f08000a;
        public static final int seek          = 0x7f08000b;
        public static final int time          = 0x7f08000c;

        public static final int muudz          = 0x7f08000d;
        public static final int no_muudz       = 0x7f08000e;
        public static final int last_played = 0x7f080010;
        public static final int play_cnt     = 0x7f08000f;
        public static final int logo         = 0x7f080011;
        public static final int playlist     = 0x7f080012;
        public static final int play_pause   = 0x7f080014;

        public static final int no_title = 0x7f080017;
        public static final int text1 = 0x7f080018;
        public static final int text2 = 0x7f080019;

        // Menu stuff
        public static final int menu_fingerprint = 0x7f08001a;
        public static final int fingerprint = 0x7f08001c;
        public static final int search = 0x7f08001b;
        public static final int settings = 0x7f08001d;
        public static final int reload = 0x7f08001e;
        public static final int about = 0x7f08001f;
	    }


    public static final class layout {
        public static final int chooser=0x7f030006;
        public static final int empty=0x7f030007;

        // Fragments
        public static final int album_fragment=0x7f030000;
        public static final int artist_fragment=0x7f030003;
        public static final int muudz_fragment=0x7f03000a;
        public static final int player_fragment=0x7f03000c;
        public static final int title_fragment=0x7f03000f;
        public static final int sorry_fragment=0x7f03000e;

        public static final int album_layout=0x7f030001;
        public static final int album_title_layout=0x7f030002;
        public static final int artist_layout=0x7f030004;
        public static final int artist_title_layout=0x7f030005;
        public static final int player_layout=0x7f03000d;
        public static final int two_line_list_item=0x7f030011;
        public static final int title_layout=0x7f030010;

        public static final int host=0x7f030008;
        public static final int daltefen=0x7f030009;

        public static final int muudz_layout=0x7f03000b;
	    }

	    public static final class xml {
        public static final int preferences=0x7f040000;
	    }

	    public static final class string {
        // Strings related to the play modes
        public static final int playmodetitle       = 0x7f060008;
        public static final int playmodesummary     = 0x7f060009;
        public static final int playmodedialogtitle = 0x7f06000a;

        // Application strings
        public static final int app_name          = 0x7f060000;
        public static final int search_title      = 0x7f060001;
        public static final int fingerprint_title = 0x7f060002;
        public static final int settings_title    = 0x7f060003;
        public static final int reload_title      = 0x7f060019;
        public static final int disclaimer_title  = 0x7f060014;
        public static final int disclaimer_text   = 0x7f060015;
        public static final int disclaimer_ok     = 0x7f060016;
        public static final int disclaimer_cancel = 0x7f060017;
        public static final int about_title       = 0x7f06001a;
        public static final int about_text        = 0x7f06001b;
        public static final int about_button      = 0x7f06001c;
        public static final int no_songs = 0x7f060012;
        public static final int no_muudz = 0x7f060011;
        public static final int no_playlist = 0x7f060013;
        public static final int sorry = 0x7f060018;

        // Error messages
        public static final int err_MEDIA_EJECT = 0x7f060021;
        public static final int err_MEDIA_UNMOUNTABLE = 0x7f060029;
        public static final int err_MEDIA_SHARED = 0x7f060028;
        public static final int err_MEDIA_NOFS = 0x7f060023;
        public static final int err_MEDIA_CHECKING = 0x7f060020;
        public static final int err_MEDIA_BAD_REMOVAL = 0x7f06001f;
        public static final int err_MEDIA_REMOVED = 0x7f060024;
        public static final int err_MEDIA_MOUNTED = 0x7f060022;
        public static final int err_MEDIA_UNMOUNTED = 0x7f06002a;
        public static final int err_MEDIA_SCANNER_SCAN_FILE = 0x7f060026;
        public static final int err_MEDIA_SCANNER_STARTED = 0x7f060027;
        public static final int err_MEDIA_SCANNER_FINISHED = 0x7f060025;
        public static final int no_scanning = 0x7f06001e;

        public static final int playlistsizetitle       = 0x7f060005;
        public static final int playlistsizesummary     = 0x7f060006;
        public static final int playlistsizedialogtitle = 0x7f060007;

        public static final int err_playlist           = 0x7f06001d;
        public static final int scanningtitle          = 0x7f06000e;
        public static final int scanningsummaryon      = 0x7f06000f;
        public static final int scanningsummaryoff     = 0x7f060010;
        public static final int muudzsorttitle         = 0x7f06000b;
        public static final int muudzsortsummary       = 0x7f06000c;
        public static final int muudzsortdialogtitle   = 0x7f06000d;
        public static final int default_muudzsort      = 0x7f060004;
	    }

	    public static final class attr {
        public static final int selectionColor=0x7f010000;
	    }

	    public static final class array {
        public static final int playmode_entries       = 0x7f050000;
        public static final int playmode_values        = 0x7f050001;
        public static final int playlistsize_entries   = 0x7f050004;
        public static final int playlistsize_values    = 0x7f050005;
        public static final int muudzsort_entries      = 0x7f050002;
        public static final int muudzsort_values       = 0x7f050003;
	    }

    public static final class styleable {
        public static final int[] CheckedLayout={
                0x7f010000
        };
        public static final int CheckedLayout_selectionColor=0;
    }
}
