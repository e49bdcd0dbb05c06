package com.galronor.android.postcards;

public final class R
{
	//region  public static final class xml
	public static final class xml
	{
		public static final int preferences = 0x7f100000;
		public static final int zaauth = 0x7f100001;
		public static final int zaauthprefs = 0x7f100002;
	}
	//endregion
	
	//region  public static final class styleable
	public static final class styleable
	{
		public static final int[] FontFamily = { 0x7f030004, 0x7f030005, 0x7f030006, 0x7f030007, 0x7f030008, 0x7f030009 };
		
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		
		
		
		public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x7f030003, 0x7f03000a, 0x7f03000b };
		
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_font = 3;
		public static final int FontFamilyFont_fontStyle = 4;
		public static final int FontFamilyFont_fontWeight = 5;
		
		
		
		public static final int[] LoadingImageView = { 0x7f030001, 0x7f03000c, 0x7f03000d };
		
		public static final int LoadingImageView_circleCrop = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 2;
		
		
		
		public static final int[] SignInButton = { 0x7f030000, 0x7f030002, 0x7f03000e };
		
		public static final int SignInButton_buttonSize = 0;
		public static final int SignInButton_colorScheme = 1;
		public static final int SignInButton_scopeUris = 2;
		
	}
	//endregion
	
	//region  public static final class style
	public static final class style
	{
		public static final int TextAppearance_Compat_Notification = 0x7f0e0000;
		public static final int TextAppearance_Compat_Notification_Info = 0x7f0e0001;
		public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0e0002;
		public static final int TextAppearance_Compat_Notification_Time = 0x7f0e0003;
		public static final int TextAppearance_Compat_Notification_Title = 0x7f0e0004;
		public static final int Theme_ZPC = 0x7f0e0005;
		public static final int Theme_ZPC_Versioned = 0x7f0e0006;
		public static final int Widget_Compat_NotificationActionContainer = 0x7f0e0007;
		public static final int Widget_Compat_NotificationActionText = 0x7f0e0008;
		public static final int ZAAuth_EditText = 0x7f0e0009;
		public static final int ZPC_ActionBar = 0x7f0e000a;
		public static final int ZPC_OverFlow = 0x7f0e000b;
		public static final int ZPS_Postcard_ItemText = 0x7f0e000c;
		public static final int ZPS_Postcard_ItemText_Big = 0x7f0e000d;
		public static final int ZPS_Postcard_ItemText_Bold = 0x7f0e000e;
		public static final int ZPS_Postcard_ItemText_Medium = 0x7f0e000f;
		public static final int ZPS_Postcard_ItemText_Section = 0x7f0e0010;
		public static final int ZPS_Postcard_ItemText_Small = 0x7f0e0011;
		public static final int ZPS_Postcard_ItemText_Thin = 0x7f0e0012;
	}
	//endregion
	
	//region  public static final class string
	public static final class string
	{
		public static final int app_name = 0x7f0d0000;
		public static final int btn_cancel = 0x7f0d0001;
		public static final int btn_create = 0x7f0d0002;
		public static final int btn_done = 0x7f0d0003;
		public static final int btn_no = 0x7f0d0004;
		public static final int btn_ok = 0x7f0d0005;
		public static final int btn_rename = 0x7f0d0006;
		public static final int btn_save = 0x7f0d0007;
		public static final int btn_yes = 0x7f0d0008;
		public static final int common_google_play_services_enable_button = 0x7f0d0009;
		public static final int common_google_play_services_enable_text = 0x7f0d000a;
		public static final int common_google_play_services_enable_title = 0x7f0d000b;
		public static final int common_google_play_services_install_button = 0x7f0d000c;
		public static final int common_google_play_services_install_text = 0x7f0d000d;
		public static final int common_google_play_services_install_title = 0x7f0d000e;
		public static final int common_google_play_services_notification_ticker = 0x7f0d000f;
		public static final int common_google_play_services_unknown_issue = 0x7f0d0010;
		public static final int common_google_play_services_unsupported_text = 0x7f0d0011;
		public static final int common_google_play_services_update_button = 0x7f0d0012;
		public static final int common_google_play_services_update_text = 0x7f0d0013;
		public static final int common_google_play_services_update_title = 0x7f0d0014;
		public static final int common_google_play_services_updating_text = 0x7f0d0015;
		public static final int common_google_play_services_wear_update_text = 0x7f0d0016;
		public static final int common_open_on_phone = 0x7f0d0017;
		public static final int common_signin_button_text = 0x7f0d0018;
		public static final int common_signin_button_text_long = 0x7f0d0019;
		public static final int de_accadd = 0x7f0d001a;
		public static final int de_acclogin = 0x7f0d001b;
		public static final int de_canonical = 0x7f0d001c;
		public static final int de_connect = 0x7f0d001d;
		public static final int de_cpdirdir = 0x7f0d001e;
		public static final int de_cpdirrootonly = 0x7f0d001f;
		public static final int de_cpfilenoroot = 0x7f0d0020;
		public static final int de_cpmv = 0x7f0d0021;
		public static final int de_cpmvself = 0x7f0d0022;
		public static final int de_dlformat = 0x7f0d0023;
		public static final int de_dlnaready = 0x7f0d0024;
		public static final int de_dlnaremote = 0x7f0d0025;
		public static final int de_dlnastate = 0x7f0d0026;
		public static final int de_download = 0x7f0d0027;
		public static final int de_internal = 0x7f0d0028;
		public static final int de_irq = 0x7f0d0029;
		public static final int de_load = 0x7f0d002a;
		public static final int de_login = 0x7f0d002b;
		public static final int de_mkdir = 0x7f0d002c;
		public static final int de_nodir = 0x7f0d002d;
		public static final int de_nomnt = 0x7f0d002e;
		public static final int de_noznrm = 0x7f0d002f;
		public static final int de_paypal = 0x7f0d0030;
		public static final int de_play = 0x7f0d0031;
		public static final int de_read = 0x7f0d0032;
		public static final int de_rmfile = 0x7f0d0033;
		public static final int de_rotate = 0x7f0d0034;
		public static final int de_save = 0x7f0d0035;
		public static final int de_write = 0x7f0d0036;
		public static final int editor_applying = 0x7f0d0037;
		public static final int filter_crop = 0x7f0d0038;
		public static final int gcm_sender_id = 0x7f0d0039;
		public static final int menu_settings = 0x7f0d003a;
		public static final int notif_channel_notifier = 0x7f0d003b;
		public static final int notif_channel_notifier_desc = 0x7f0d003c;
		public static final int notif_channel_sender = 0x7f0d003d;
		public static final int notif_channel_sender_desc = 0x7f0d003e;
		public static final int notif_channel_specials = 0x7f0d003f;
		public static final int notif_channel_specials_desc = 0x7f0d0040;
		public static final int notif_channel_zcm = 0x7f0d0041;
		public static final int notif_channel_zcm_desc = 0x7f0d0042;
		public static final int postcard_address_add = 0x7f0d0043;
		public static final int postcard_address_address = 0x7f0d0044;
		public static final int postcard_address_city = 0x7f0d0045;
		public static final int postcard_address_code = 0x7f0d0046;
		public static final int postcard_address_detail = 0x7f0d0047;
		public static final int postcard_address_hinting = 0x7f0d0048;
		public static final int postcard_address_name = 0x7f0d0049;
		public static final int postcard_address_none = 0x7f0d004a;
		public static final int postcard_address_save = 0x7f0d004b;
		public static final int postcard_address_state = 0x7f0d004c;
		public static final int postcard_address_title_edit = 0x7f0d004d;
		public static final int postcard_address_title_new = 0x7f0d004e;
		public static final int postcard_address_to = 0x7f0d004f;
		public static final int postcard_detail_address_title = 0x7f0d0050;
		public static final int postcard_detail_create = 0x7f0d0051;
		public static final int postcard_detail_error = 0x7f0d0052;
		public static final int postcard_detail_error_mailto = 0x7f0d0053;
		public static final int postcard_detail_error_support = 0x7f0d0054;
		public static final int postcard_detail_method_paypal = 0x7f0d0055;
		public static final int postcard_detail_method_wallet = 0x7f0d0056;
		public static final int postcard_detail_paid = 0x7f0d0057;
		public static final int postcard_detail_paid_free = 0x7f0d0058;
		public static final int postcard_detail_resend = 0x7f0d0059;
		public static final int postcard_detail_title = 0x7f0d005a;
		public static final int postcard_discard = 0x7f0d005b;
		public static final int postcard_discard_discard = 0x7f0d005c;
		public static final int postcard_discard_save = 0x7f0d005d;
		public static final int postcard_discard_text = 0x7f0d005e;
		public static final int postcard_discard_title = 0x7f0d005f;
		public static final int postcard_error_cardpicture = 0x7f0d0060;
		public static final int postcard_error_cardstorage = 0x7f0d0061;
		public static final int postcard_error_cardtext = 0x7f0d0062;
		public static final int postcard_error_deleteaddress = 0x7f0d0063;
		public static final int postcard_error_deletecard = 0x7f0d0064;
		public static final int postcard_error_no_account = 0x7f0d0065;
		public static final int postcard_error_paypal = 0x7f0d0066;
		public static final int postcard_error_paypal_cancel = 0x7f0d0067;
		public static final int postcard_error_play = 0x7f0d0068;
		public static final int postcard_error_play_init = 0x7f0d0069;
		public static final int postcard_error_play_prices = 0x7f0d006a;
		public static final int postcard_error_purchase_info_btn = 0x7f0d006b;
		public static final int postcard_error_purchase_info_free_text = 0x7f0d006c;
		public static final int postcard_error_purchase_info_text = 0x7f0d006d;
		public static final int postcard_error_purchase_info_title = 0x7f0d006e;
		public static final int postcard_error_recipients = 0x7f0d006f;
		public static final int postcard_error_saveaddress = 0x7f0d0070;
		public static final int postcard_free_dlg_text = 0x7f0d0071;
		public static final int postcard_free_dlg_title = 0x7f0d0072;
		public static final int postcard_manager_address_empty = 0x7f0d0073;
		public static final int postcard_manager_addresses = 0x7f0d0074;
		public static final int postcard_manager_delete_address = 0x7f0d0075;
		public static final int postcard_manager_delete_address_text = 0x7f0d0076;
		public static final int postcard_manager_delete_address_title = 0x7f0d0077;
		public static final int postcard_manager_delete_card = 0x7f0d0078;
		public static final int postcard_manager_delete_card_text = 0x7f0d0079;
		public static final int postcard_manager_drawer_item = 0x7f0d007a;
		public static final int postcard_manager_history_eta = 0x7f0d007b;
		public static final int postcard_manager_history_id = 0x7f0d007c;
		public static final int postcard_manager_history_notpaid = 0x7f0d007d;
		public static final int postcard_manager_history_paid = 0x7f0d007e;
		public static final int postcard_manager_history_saved = 0x7f0d007f;
		public static final int postcard_manager_history_sending = 0x7f0d0080;
		public static final int postcard_manager_history_sent = 0x7f0d0081;
		public static final int postcard_manager_new_address = 0x7f0d0082;
		public static final int postcard_manager_new_postcard = 0x7f0d0083;
		public static final int postcard_manager_postcards = 0x7f0d0084;
		public static final int postcard_manager_resend = 0x7f0d0085;
		public static final int postcard_manager_sent = 0x7f0d0086;
		public static final int postcard_manager_title = 0x7f0d0087;
		public static final int postcard_manager_unfinished = 0x7f0d0088;
		public static final int postcard_manager_unsent = 0x7f0d0089;
		public static final int postcard_next = 0x7f0d008a;
		public static final int postcard_notif_error_title = 0x7f0d008b;
		public static final int postcard_notif_sending_text = 0x7f0d008c;
		public static final int postcard_notif_sending_title = 0x7f0d008d;
		public static final int postcard_notif_sent_title = 0x7f0d008e;
		public static final int postcard_notif_unfinished_text = 0x7f0d008f;
		public static final int postcard_notif_unfinished_title = 0x7f0d0090;
		public static final int postcard_pay_ask = 0x7f0d0091;
		public static final int postcard_pay_google = 0x7f0d0092;
		public static final int postcard_pay_paypal = 0x7f0d0093;
		public static final int postcard_pay_remember = 0x7f0d0094;
		public static final int postcard_pay_title = 0x7f0d0095;
		public static final int postcard_pay_unavailable = 0x7f0d0096;
		public static final int postcard_picture_tap = 0x7f0d0097;
		public static final int postcard_prev = 0x7f0d0098;
		public static final int postcard_promo_text = 0x7f0d0099;
		public static final int postcard_send_bundle = 0x7f0d009a;
		public static final int postcard_send_confirm = 0x7f0d009b;
		public static final int postcard_send_count_zero = 0x7f0d009c;
		public static final int postcard_send_init = 0x7f0d009d;
		public static final int postcard_send_total = 0x7f0d009e;
		public static final int postcard_share = 0x7f0d009f;
		public static final int postcard_text_message = 0x7f0d00a0;
		public static final int postcard_text_toolong = 0x7f0d00a1;
		public static final int postcard_xmas_subtitle = 0x7f0d00a2;
		public static final int postcard_xmas_title = 0x7f0d00a3;
		public static final int pref_pay_method = 0x7f0d00a4;
		public static final int pref_pay_method_sum = 0x7f0d00a5;
		public static final int pref_terms = 0x7f0d00a6;
		public static final int pref_terms_link = 0x7f0d00a7;
		public static final int pref_title = 0x7f0d00a8;
		public static final int status_bar_notification_info_overflow = 0x7f0d00a9;
		public static final int valentine_notif_text_1 = 0x7f0d00aa;
		public static final int valentine_notif_text_2 = 0x7f0d00ab;
		public static final int valentine_notif_text_last = 0x7f0d00ac;
		public static final int valentine_notif_title_1 = 0x7f0d00ad;
		public static final int valentine_notif_title_2 = 0x7f0d00ae;
		public static final int valentine_notif_title_last = 0x7f0d00af;
		public static final int za_acc_badpass = 0x7f0d00b0;
		public static final int za_acc_invalid = 0x7f0d00b1;
		public static final int za_accadd = 0x7f0d00b2;
		public static final int za_accauth = 0x7f0d00b3;
		public static final int za_acclogin = 0x7f0d00b4;
		public static final int za_accname = 0x7f0d00b5;
		public static final int za_act_title = 0x7f0d00b6;
		public static final int za_auth_button = 0x7f0d00b7;
		public static final int za_auth_create_back = 0x7f0d00b8;
		public static final int za_auth_create_button = 0x7f0d00b9;
		public static final int za_auth_create_hint = 0x7f0d00ba;
		public static final int za_auth_create_solution = 0x7f0d00bb;
		public static final int za_auth_create_text = 0x7f0d00bc;
		public static final int za_auth_desc_zav = 0x7f0d00bd;
		public static final int za_auth_desc_znrm = 0x7f0d00be;
		public static final int za_auth_desc_zpc = 0x7f0d00bf;
		public static final int za_auth_desc_zps = 0x7f0d00c0;
		public static final int za_auth_desc_zpsa = 0x7f0d00c1;
		public static final int za_auth_dlg_new_fail_title = 0x7f0d00c2;
		public static final int za_auth_dlg_new_ok_title = 0x7f0d00c3;
		public static final int za_auth_dlg_ok_text = 0x7f0d00c4;
		public static final int za_auth_dlg_reset_fail_title = 0x7f0d00c5;
		public static final int za_auth_dlg_reset_ok_title = 0x7f0d00c6;
		public static final int za_auth_forgot = 0x7f0d00c7;
		public static final int za_auth_forgot_back = 0x7f0d00c8;
		public static final int za_auth_forgot_button = 0x7f0d00c9;
		public static final int za_auth_forgot_hint = 0x7f0d00ca;
		public static final int za_auth_forgot_solution = 0x7f0d00cb;
		public static final int za_auth_forgot_text = 0x7f0d00cc;
		public static final int za_auth_hint_email = 0x7f0d00cd;
		public static final int za_auth_hint_password = 0x7f0d00ce;
		public static final int za_auth_motto = 0x7f0d00cf;
		public static final int za_auth_progress = 0x7f0d00d0;
		public static final int za_auth_question = 0x7f0d00d1;
		public static final int za_auth_requesting = 0x7f0d00d2;
		public static final int za_auth_solution = 0x7f0d00d3;
		public static final int za_btn_ok = 0x7f0d00d4;
		public static final int za_cancelled = 0x7f0d00d5;
		public static final int za_int_sax = 0x7f0d00d6;
		public static final int za_purchase_bad_args = 0x7f0d00d7;
		public static final int za_purchase_bad_count = 0x7f0d00d8;
		public static final int za_purchase_error = 0x7f0d00d9;
		public static final int za_purchase_exists = 0x7f0d00da;
		public static final int za_purchase_invalid = 0x7f0d00db;
		public static final int za_syntax = 0x7f0d00dc;
		public static final int za_xml = 0x7f0d00dd;
		public static final int ze_accblocked = 0x7f0d00de;
		public static final int ze_accexists = 0x7f0d00df;
		public static final int ze_accinactive = 0x7f0d00e0;
		public static final int ze_accnotfound = 0x7f0d00e1;
		public static final int ze_activeurl = 0x7f0d00e2;
		public static final int ze_cpfiletab = 0x7f0d00e3;
		public static final int ze_cproot = 0x7f0d00e4;
		public static final int ze_credentials = 0x7f0d00e5;
		public static final int ze_db = 0x7f0d00e6;
		public static final int ze_gcm_msgdeleted = 0x7f0d00e7;
		public static final int ze_gcm_msgempty = 0x7f0d00e8;
		public static final int ze_gcm_msgerror = 0x7f0d00e9;
		public static final int ze_gcm_msgunknown = 0x7f0d00ea;
		public static final int ze_http_code = 0x7f0d00eb;
		public static final int ze_http_enc = 0x7f0d00ec;
		public static final int ze_http_get = 0x7f0d00ed;
		public static final int ze_http_gzip = 0x7f0d00ee;
		public static final int ze_http_open = 0x7f0d00ef;
		public static final int ze_http_post = 0x7f0d00f0;
		public static final int ze_http_select = 0x7f0d00f1;
		public static final int ze_int_sax = 0x7f0d00f2;
		public static final int ze_int_sha = 0x7f0d00f3;
		public static final int ze_io = 0x7f0d00f4;
		public static final int ze_mailinvalid = 0x7f0d00f5;
		public static final int ze_network = 0x7f0d00f6;
		public static final int ze_oom = 0x7f0d00f7;
		public static final int ze_pass = 0x7f0d00f8;
		public static final int ze_servererr = 0x7f0d00f9;
		public static final int ze_syntax = 0x7f0d00fa;
		public static final int ze_unknown_album = 0x7f0d00fb;
		public static final int ze_unknown_photo = 0x7f0d00fc;
		public static final int ze_unknown_tab = 0x7f0d00fd;
		public static final int ze_upload_file = 0x7f0d00fe;
		public static final int ze_user = 0x7f0d00ff;
		public static final int ze_xml = 0x7f0d0100;
		public static final int zx_filealreadyexists = 0x7f0d0101;
		public static final int zx_filenotfound = 0x7f0d0102;
		public static final int zx_illegalstate = 0x7f0d0103;
		public static final int zx_imageformatnotsupported = 0x7f0d0104;
		public static final int zx_invalidargument = 0x7f0d0105;
		public static final int zx_outofbounds = 0x7f0d0106;
	}
	//endregion
	
	//region  public static final class plurals
	public static final class plurals
	{
		public static final int postcard_manager_history_eta_days = 0x7f0c0000;
		public static final int postcard_manager_recipients = 0x7f0c0001;
		public static final int postcard_send_count = 0x7f0c0002;
	}
	//endregion
	
	//region  public static final class menu
	public static final class menu
	{
		public static final int postcard_contacts = 0x7f0b0000;
		public static final int postcard_manager = 0x7f0b0001;
		public static final int postcard_manager_ctx = 0x7f0b0002;
	}
	//endregion
	
	//region  public static final class layout
	public static final class layout
	{
		public static final int address_add_item = 0x7f0a0000;
		public static final int address_dialog = 0x7f0a0001;
		public static final int address_group = 0x7f0a0002;
		public static final int address_item = 0x7f0a0003;
		public static final int address_preview_item = 0x7f0a0004;
		public static final int font_item = 0x7f0a0005;
		public static final int frame_item = 0x7f0a0006;
		public static final int notification_action = 0x7f0a0007;
		public static final int notification_action_tombstone = 0x7f0a0008;
		public static final int notification_template_custom_big = 0x7f0a0009;
		public static final int notification_template_icon_group = 0x7f0a000a;
		public static final int notification_template_part_chronometer = 0x7f0a000b;
		public static final int notification_template_part_time = 0x7f0a000c;
		public static final int payment_dialog = 0x7f0a000d;
		public static final int postcard = 0x7f0a000e;
		public static final int postcard_actionbar = 0x7f0a000f;
		public static final int postcard_detail = 0x7f0a0010;
		public static final int postcard_group = 0x7f0a0011;
		public static final int postcard_item = 0x7f0a0012;
		public static final int postcard_manager = 0x7f0a0013;
		public static final int postcard_manager_addresses = 0x7f0a0014;
		public static final int postcard_manager_promo_item = 0x7f0a0015;
		public static final int postcard_manager_template_item = 0x7f0a0016;
		public static final int postcard_picture = 0x7f0a0017;
		public static final int postcard_send = 0x7f0a0018;
		public static final int postcard_send_item = 0x7f0a0019;
		public static final int postcard_text = 0x7f0a001a;
		public static final int progress_dialog = 0x7f0a001b;
		public static final int simple_dialog = 0x7f0a001c;
		public static final int template_item = 0x7f0a001d;
		public static final int za_authact = 0x7f0a001e;
	}
	//endregion
	
	//region  public static final class integer
	public static final class integer
	{
		public static final int google_play_services_version = 0x7f090000;
		public static final int status_bar_notification_info_maxnum = 0x7f090001;
	}
	//endregion
	
	//region  public static final class id
	public static final class id
	{
		public static final int action_container = 0x7f080000;
		public static final int action_divider = 0x7f080001;
		public static final int action_image = 0x7f080002;
		public static final int action_text = 0x7f080003;
		public static final int actions = 0x7f080004;
		public static final int address_add_detail = 0x7f080005;
		public static final int address_add_layout = 0x7f080006;
		public static final int address_address = 0x7f080007;
		public static final int address_city = 0x7f080008;
		public static final int address_code = 0x7f080009;
		public static final int address_country = 0x7f08000a;
		public static final int address_detail = 0x7f08000b;
		public static final int address_group_text = 0x7f08000c;
		public static final int address_item_address = 0x7f08000d;
		public static final int address_item_checkbox = 0x7f08000e;
		public static final int address_item_checker = 0x7f08000f;
		public static final int address_item_edit = 0x7f080010;
		public static final int address_item_eta = 0x7f080011;
		public static final int address_name = 0x7f080012;
		public static final int address_state = 0x7f080013;
		public static final int adjust_height = 0x7f080014;
		public static final int adjust_width = 0x7f080015;
		public static final int async = 0x7f080016;
		public static final int auto = 0x7f080017;
		public static final int blocking = 0x7f080018;
		public static final int chronometer = 0x7f080019;
		public static final int dark = 0x7f08001a;
		public static final int font_item_preview = 0x7f08001b;
		public static final int forever = 0x7f08001c;
		public static final int icon = 0x7f08001d;
		public static final int icon_group = 0x7f08001e;
		public static final int icon_only = 0x7f08001f;
		public static final int info = 0x7f080020;
		public static final int italic = 0x7f080021;
		public static final int light = 0x7f080022;
		public static final int line1 = 0x7f080023;
		public static final int line3 = 0x7f080024;
		public static final int manager_address_empty = 0x7f080025;
		public static final int manager_address_list = 0x7f080026;
		public static final int manager_address_new_card = 0x7f080027;
		public static final int manager_card_list = 0x7f080028;
		public static final int none = 0x7f080029;
		public static final int normal = 0x7f08002a;
		public static final int notification_background = 0x7f08002b;
		public static final int notification_main_column = 0x7f08002c;
		public static final int notification_main_column_container = 0x7f08002d;
		public static final int payment_google = 0x7f08002e;
		public static final int payment_paypal = 0x7f08002f;
		public static final int payment_remember = 0x7f080030;
		public static final int postcard_contacts = 0x7f080031;
		public static final int postcard_content = 0x7f080032;
		public static final int postcard_delete_address = 0x7f080033;
		public static final int postcard_delete_card = 0x7f080034;
		public static final int postcard_detail_buy = 0x7f080035;
		public static final int postcard_detail_create = 0x7f080036;
		public static final int postcard_detail_error = 0x7f080037;
		public static final int postcard_detail_id = 0x7f080038;
		public static final int postcard_detail_paid = 0x7f080039;
		public static final int postcard_detail_preview = 0x7f08003a;
		public static final int postcard_detail_recipients = 0x7f08003b;
		public static final int postcard_detail_status = 0x7f08003c;
		public static final int postcard_discard = 0x7f08003d;
		public static final int postcard_group_text = 0x7f08003e;
		public static final int postcard_item_address = 0x7f08003f;
		public static final int postcard_item_image = 0x7f080040;
		public static final int postcard_item_layout = 0x7f080041;
		public static final int postcard_item_state = 0x7f080042;
		public static final int postcard_item_status = 0x7f080043;
		public static final int postcard_manager_promo_address = 0x7f080044;
		public static final int postcard_manager_promo_background = 0x7f080045;
		public static final int postcard_manager_promo_text = 0x7f080046;
		public static final int postcard_new_address = 0x7f080047;
		public static final int postcard_next = 0x7f080048;
		public static final int postcard_picture = 0x7f080049;
		public static final int postcard_picture_fixed_image = 0x7f08004a;
		public static final int postcard_picture_frames = 0x7f08004b;
		public static final int postcard_picture_image = 0x7f08004c;
		public static final int postcard_picture_image_layout = 0x7f08004d;
		public static final int postcard_picture_tap = 0x7f08004e;
		public static final int postcard_prev = 0x7f08004f;
		public static final int postcard_preview_address = 0x7f080050;
		public static final int postcard_preview_background = 0x7f080051;
		public static final int postcard_preview_text = 0x7f080052;
		public static final int postcard_promo_flipper = 0x7f080053;
		public static final int postcard_promo_new = 0x7f080054;
		public static final int postcard_send = 0x7f080055;
		public static final int postcard_send_buy = 0x7f080056;
		public static final int postcard_send_count = 0x7f080057;
		public static final int postcard_send_flipper = 0x7f080058;
		public static final int postcard_send_frontimage = 0x7f080059;
		public static final int postcard_send_list = 0x7f08005a;
		public static final int postcard_send_powered = 0x7f08005b;
		public static final int postcard_send_price = 0x7f08005c;
		public static final int postcard_send_price_divider = 0x7f08005d;
		public static final int postcard_send_price_layout = 0x7f08005e;
		public static final int postcard_settings = 0x7f08005f;
		public static final int postcard_template_item_layout = 0x7f080060;
		public static final int postcard_templates = 0x7f080061;
		public static final int postcard_text = 0x7f080062;
		public static final int postcard_text_background = 0x7f080063;
		public static final int postcard_text_font = 0x7f080064;
		public static final int postcard_text_font_scroll = 0x7f080065;
		public static final int postcard_text_message = 0x7f080066;
		public static final int progress_dialog_text = 0x7f080067;
		public static final int right_icon = 0x7f080068;
		public static final int right_side = 0x7f080069;
		public static final int simple_dialog_text = 0x7f08006a;
		public static final int standard = 0x7f08006b;
		public static final int tag_transition_group = 0x7f08006c;
		public static final int template_item_image = 0x7f08006d;
		public static final int text = 0x7f08006e;
		public static final int text2 = 0x7f08006f;
		public static final int time = 0x7f080070;
		public static final int title = 0x7f080071;
		public static final int wide = 0x7f080072;
		public static final int za_auth_create = 0x7f080073;
		public static final int za_auth_create_back = 0x7f080074;
		public static final int za_auth_desc = 0x7f080075;
		public static final int za_auth_desc_layout = 0x7f080076;
		public static final int za_auth_forgot = 0x7f080077;
		public static final int za_auth_forgot_back = 0x7f080078;
		public static final int za_auth_icon_zav = 0x7f080079;
		public static final int za_auth_icon_znrm = 0x7f08007a;
		public static final int za_auth_icon_zpc = 0x7f08007b;
		public static final int za_auth_icon_zps = 0x7f08007c;
		public static final int za_auth_icon_zpsa = 0x7f08007d;
		public static final int za_auth_layout = 0x7f08007e;
		public static final int za_auth_login = 0x7f08007f;
		public static final int za_auth_login_layout = 0x7f080080;
		public static final int za_auth_lost = 0x7f080081;
		public static final int za_auth_lost_email = 0x7f080082;
		public static final int za_auth_lost_layout = 0x7f080083;
		public static final int za_auth_name = 0x7f080084;
		public static final int za_auth_pass = 0x7f080085;
		public static final int za_auth_reg = 0x7f080086;
		public static final int za_auth_reg_email = 0x7f080087;
		public static final int za_auth_reg_layout = 0x7f080088;
	}
	//endregion
	
	//region  public static final class drawable
	public static final class drawable
	{
		public static final int actionbar_item = 0x7f070000;
		public static final int add = 0x7f070001;
		public static final int addresses_empty = 0x7f070002;
		public static final int arrow_right = 0x7f070003;
		public static final int btn_check = 0x7f070004;
		public static final int btn_check_off = 0x7f070005;
		public static final int btn_check_off_pressed = 0x7f070006;
		public static final int btn_check_on = 0x7f070007;
		public static final int btn_check_on_pressed = 0x7f070008;
		public static final int cardframe_black1 = 0x7f070009;
		public static final int cardframe_black2 = 0x7f07000a;
		public static final int cardframe_dark = 0x7f07000b;
		public static final int cardframe_light = 0x7f07000c;
		public static final int cardframe_roundblack = 0x7f07000d;
		public static final int cardframe_roundwhite = 0x7f07000e;
		public static final int cardframe_white1 = 0x7f07000f;
		public static final int cardframe_white2 = 0x7f070010;
		public static final int cards = 0x7f070011;
		public static final int cio_card_io_logo = 0x7f070012;
		public static final int cio_ic_amex = 0x7f070013;
		public static final int cio_ic_discover = 0x7f070014;
		public static final int cio_ic_jcb = 0x7f070015;
		public static final int cio_ic_mastercard = 0x7f070016;
		public static final int cio_ic_paypal_monogram = 0x7f070017;
		public static final int cio_ic_visa = 0x7f070018;
		public static final int cio_paypal_logo = 0x7f070019;
		public static final int common_full_open_on_phone = 0x7f07001a;
		public static final int common_google_signin_btn_icon_dark = 0x7f07001b;
		public static final int common_google_signin_btn_icon_dark_disabled = 0x7f07001c;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f07001d;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f07001e;
		public static final int common_google_signin_btn_icon_dark_pressed = 0x7f07001f;
		public static final int common_google_signin_btn_icon_light = 0x7f070020;
		public static final int common_google_signin_btn_icon_light_disabled = 0x7f070021;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f070022;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f070023;
		public static final int common_google_signin_btn_icon_light_pressed = 0x7f070024;
		public static final int common_google_signin_btn_text_dark = 0x7f070025;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f070026;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f070027;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f070028;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f070029;
		public static final int common_google_signin_btn_text_light = 0x7f07002a;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f07002b;
		public static final int common_google_signin_btn_text_light_focused = 0x7f07002c;
		public static final int common_google_signin_btn_text_light_normal = 0x7f07002d;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f07002e;
		public static final int drawer_button_bg = 0x7f07002f;
		public static final int filter_cardframe_black1 = 0x7f070030;
		public static final int filter_cardframe_black2 = 0x7f070031;
		public static final int filter_cardframe_dark = 0x7f070032;
		public static final int filter_cardframe_empty = 0x7f070033;
		public static final int filter_cardframe_light = 0x7f070034;
		public static final int filter_cardframe_roundblack = 0x7f070035;
		public static final int filter_cardframe_roundwhite = 0x7f070036;
		public static final int filter_cardframe_white1 = 0x7f070037;
		public static final int filter_cardframe_white2 = 0x7f070038;
		public static final int filter_crop = 0x7f070039;
		public static final int flipper = 0x7f07003a;
		public static final int font_item_bg = 0x7f07003b;
		public static final int gwallet_powered = 0x7f07003c;
		public static final int ic_postcard = 0x7f07003d;
		public static final int menu_add_contact = 0x7f07003e;
		public static final int menu_add_contact_disabled = 0x7f07003f;
		public static final int menu_add_contact_normal = 0x7f070040;
		public static final int menu_contacts = 0x7f070041;
		public static final int menu_delete = 0x7f070042;
		public static final int menu_delete_disabled = 0x7f070043;
		public static final int menu_delete_normal = 0x7f070044;
		public static final int menu_edit_normal = 0x7f070045;
		public static final int menu_overflow = 0x7f070046;
		public static final int menu_overflow_disabled = 0x7f070047;
		public static final int menu_overflow_normal = 0x7f070048;
		public static final int menu_settings = 0x7f070049;
		public static final int menu_settings_disabled = 0x7f07004a;
		public static final int menu_settings_normal = 0x7f07004b;
		public static final int not_postcard = 0x7f07004c;
		public static final int not_send_error = 0x7f07004d;
		public static final int not_send_ok = 0x7f07004e;
		public static final int not_sending = 0x7f07004f;
		public static final int not_sending_1 = 0x7f070050;
		public static final int not_sending_2 = 0x7f070051;
		public static final int not_sending_3 = 0x7f070052;
		public static final int not_sending_4 = 0x7f070053;
		public static final int not_sending_5 = 0x7f070054;
		public static final int not_sending_6 = 0x7f070055;
		public static final int not_sending_7 = 0x7f070056;
		public static final int not_sending_8 = 0x7f070057;
		public static final int not_sending_9 = 0x7f070058;
		public static final int not_sending_a = 0x7f070059;
		public static final int not_sending_b = 0x7f07005a;
		public static final int not_unfinished = 0x7f07005b;
		public static final int notification_action_background = 0x7f07005c;
		public static final int notification_bg = 0x7f07005d;
		public static final int notification_bg_low = 0x7f07005e;
		public static final int notification_bg_low_normal = 0x7f07005f;
		public static final int notification_bg_low_pressed = 0x7f070060;
		public static final int notification_bg_normal = 0x7f070061;
		public static final int notification_bg_normal_pressed = 0x7f070062;
		public static final int notification_icon_background = 0x7f070063;
		public static final int notification_template_icon_bg = 0x7f070064;
		public static final int notification_template_icon_low_bg = 0x7f070065;
		public static final int notification_tile_bg = 0x7f070066;
		public static final int notify_panel_notification_icon_bg = 0x7f070067;
		public static final int order_delivery = 0x7f070068;
		public static final int order_id = 0x7f070069;
		public static final int order_paypal = 0x7f07006a;
		public static final int order_wallet = 0x7f07006b;
		public static final int paypal_powered = 0x7f07006c;
		public static final int postcard_back = 0x7f07006d;
		public static final int postcard_back_text = 0x7f07006e;
		public static final int postcard_bg = 0x7f07006f;
		public static final int postcard_item_bg = 0x7f070070;
		public static final int postcard_promo = 0x7f070071;
		public static final int postcard_text_bg = 0x7f070072;
		public static final int postcards_discard = 0x7f070073;
		public static final int postcards_next = 0x7f070074;
		public static final int postcards_next_disabled = 0x7f070075;
		public static final int postcards_next_normal = 0x7f070076;
		public static final int postcards_prev = 0x7f070077;
		public static final int postcards_prev_disabled = 0x7f070078;
		public static final int postcards_prev_normal = 0x7f070079;
		public static final int powered = 0x7f07007a;
		public static final int promo_button_bg = 0x7f07007b;
		public static final int send_error = 0x7f07007c;
		public static final int send_ok = 0x7f07007d;
		public static final int send_saved = 0x7f07007e;
		public static final int send_sending = 0x7f07007f;
		public static final int tab_active = 0x7f070080;
		public static final int tab_inactive = 0x7f070081;
		public static final int tab_indicator = 0x7f070082;
		public static final int xmas_arrows = 0x7f070083;
		public static final int xmas_bg = 0x7f070084;
		public static final int xmas_selector = 0x7f070085;
		public static final int xmas_tree = 0x7f070086;
		public static final int za_button_bg = 0x7f070087;
		public static final int za_icon = 0x7f070088;
		public static final int za_service_bg_normal = 0x7f070089;
		public static final int za_service_bg_selected = 0x7f07008a;
		public static final int za_service_zav = 0x7f07008b;
		public static final int za_service_znrm = 0x7f07008c;
		public static final int za_service_zpc = 0x7f07008d;
		public static final int za_service_zps = 0x7f07008e;
		public static final int za_service_zpsa = 0x7f07008f;
	}
	//endregion
	
	//region  public static final class dimen
	public static final class dimen
	{
		public static final int address_item_height = 0x7f060000;
		public static final int compat_button_inset_horizontal_material = 0x7f060001;
		public static final int compat_button_inset_vertical_material = 0x7f060002;
		public static final int compat_button_padding_horizontal_material = 0x7f060003;
		public static final int compat_button_padding_vertical_material = 0x7f060004;
		public static final int compat_control_corner_material = 0x7f060005;
		public static final int crop_reticle_markerlength = 0x7f060006;
		public static final int crop_reticle_markerwidth = 0x7f060007;
		public static final int crop_reticle_padding = 0x7f060008;
		public static final int drawer_group_size = 0x7f060009;
		public static final int drawer_item_size = 0x7f06000a;
		public static final int drawer_level_shift = 0x7f06000b;
		public static final int drawer_width = 0x7f06000c;
		public static final int drop_tolerance = 0x7f06000d;
		public static final int notification_action_icon_size = 0x7f06000e;
		public static final int notification_action_text_size = 0x7f06000f;
		public static final int notification_big_circle_margin = 0x7f060010;
		public static final int notification_content_margin_start = 0x7f060011;
		public static final int notification_large_icon_height = 0x7f060012;
		public static final int notification_large_icon_width = 0x7f060013;
		public static final int notification_main_column_padding_top = 0x7f060014;
		public static final int notification_media_narrow_margin = 0x7f060015;
		public static final int notification_right_icon_size = 0x7f060016;
		public static final int notification_right_side_padding_top = 0x7f060017;
		public static final int notification_small_icon_background_padding = 0x7f060018;
		public static final int notification_small_icon_size_as_large = 0x7f060019;
		public static final int notification_subtext_size = 0x7f06001a;
		public static final int notification_top_pad = 0x7f06001b;
		public static final int notification_top_pad_large_text = 0x7f06001c;
		public static final int popup_width = 0x7f06001d;
		public static final int postcard_item_height = 0x7f06001e;
		public static final int postcard_item_width = 0x7f06001f;
		public static final int postcard_preview_height = 0x7f060020;
		public static final int thumb_min_size = 0x7f060021;
		public static final int touch_padding = 0x7f060022;
		public static final int up_pull_min = 0x7f060023;
		public static final int up_pull_threshold = 0x7f060024;
	}
	//endregion
	
	//region  public static final class color
	public static final class color
	{
		public static final int actionbar_bg = 0x7f050000;
		public static final int base_color = 0x7f050001;
		public static final int base_color_press_mask = 0x7f050002;
		public static final int base_color_pressed = 0x7f050003;
		public static final int button_disabled = 0x7f050004;
		public static final int button_normal = 0x7f050005;
		public static final int button_pressed = 0x7f050006;
		public static final int common_google_signin_btn_text_dark = 0x7f050007;
		public static final int common_google_signin_btn_text_dark_default = 0x7f050008;
		public static final int common_google_signin_btn_text_dark_disabled = 0x7f050009;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f05000a;
		public static final int common_google_signin_btn_text_dark_pressed = 0x7f05000b;
		public static final int common_google_signin_btn_text_light = 0x7f05000c;
		public static final int common_google_signin_btn_text_light_default = 0x7f05000d;
		public static final int common_google_signin_btn_text_light_disabled = 0x7f05000e;
		public static final int common_google_signin_btn_text_light_focused = 0x7f05000f;
		public static final int common_google_signin_btn_text_light_pressed = 0x7f050010;
		public static final int crop_mask_markers = 0x7f050011;
		public static final int crop_mask_overlay = 0x7f050012;
		public static final int delete_bg = 0x7f050013;
		public static final int delete_fg = 0x7f050014;
		public static final int drawer_bg = 0x7f050015;
		public static final int drawer_button_bg_disabled = 0x7f050016;
		public static final int drawer_button_bg_normal = 0x7f050017;
		public static final int drawer_button_bg_pressed = 0x7f050018;
		public static final int drawer_expander_bg_normal = 0x7f050019;
		public static final int drawer_fg = 0x7f05001a;
		public static final int drawer_item_bg_normal = 0x7f05001b;
		public static final int drawer_item_bg_pressed = 0x7f05001c;
		public static final int drawer_item_bg_selected = 0x7f05001d;
		public static final int error_fg = 0x7f05001e;
		public static final int item_bg = 0x7f05001f;
		public static final int item_bg_light = 0x7f050020;
		public static final int list_selector = 0x7f050021;
		public static final int menu_add_bg = 0x7f050022;
		public static final int menu_group_bg = 0x7f050023;
		public static final int menu_item_bg_normal = 0x7f050024;
		public static final int menu_item_bg_pressed = 0x7f050025;
		public static final int mobile_photos = 0x7f050026;
		public static final int notification_action_color_filter = 0x7f050027;
		public static final int notification_icon_bg_color = 0x7f050028;
		public static final int overlay_mask = 0x7f050029;
		public static final int postcard_fg_dark = 0x7f05002a;
		public static final int postcard_fg_light = 0x7f05002b;
		public static final int postcard_item_bg_normal = 0x7f05002c;
		public static final int postcard_item_bg_pressed = 0x7f05002d;
		public static final int postcard_item_fg = 0x7f05002e;
		public static final int postcard_item_fg_secondary = 0x7f05002f;
		public static final int promo_button_bg_disabled = 0x7f050030;
		public static final int promo_button_bg_normal = 0x7f050031;
		public static final int promo_button_bg_pressed = 0x7f050032;
		public static final int refresh_bg = 0x7f050033;
		public static final int refresh_fg = 0x7f050034;
		public static final int ripple_material_light = 0x7f050035;
		public static final int secondary_text_default_material_light = 0x7f050036;
		public static final int text_color = 0x7f050037;
		public static final int window_bg = 0x7f050038;
		public static final int xmas_selector_white = 0x7f050039;
		public static final int za_action_bar_bg = 0x7f05003a;
		public static final int za_action_bar_fg = 0x7f05003b;
		public static final int za_auth_bg = 0x7f05003c;
		public static final int za_auth_fg = 0x7f05003d;
		public static final int za_auth_hint = 0x7f05003e;
		public static final int za_button_bg_disabled = 0x7f05003f;
		public static final int za_button_bg_normal = 0x7f050040;
		public static final int za_button_bg_pressed = 0x7f050041;
		public static final int za_button_fg = 0x7f050042;
		public static final int za_desc_bg = 0x7f050043;
		public static final int za_service_bg_normal = 0x7f050044;
		public static final int za_service_bg_selected = 0x7f050045;
		public static final int znrm_auth_page_bg = 0x7f050046;
	}
	//endregion
	
	//region  public static final class bool
	public static final class bool
	{
		public static final int abc_action_bar_embed_tabs = 0x7f040000;
	}
	//endregion
	
	//region  public static final class attr
	public static final class attr
	{
		public static final int buttonSize = 0x7f030000;
		public static final int circleCrop = 0x7f030001;
		public static final int colorScheme = 0x7f030002;
		public static final int font = 0x7f030003;
		public static final int fontProviderAuthority = 0x7f030004;
		public static final int fontProviderCerts = 0x7f030005;
		public static final int fontProviderFetchStrategy = 0x7f030006;
		public static final int fontProviderFetchTimeout = 0x7f030007;
		public static final int fontProviderPackage = 0x7f030008;
		public static final int fontProviderQuery = 0x7f030009;
		public static final int fontStyle = 0x7f03000a;
		public static final int fontWeight = 0x7f03000b;
		public static final int imageAspectRatio = 0x7f03000c;
		public static final int imageAspectRatioAdjust = 0x7f03000d;
		public static final int scopeUris = 0x7f03000e;
	}
	//endregion
	
	//region  public static final class array
	public static final class array
	{
		public static final int payment_methods = 0x7f020000;
		public static final int payment_methods_values = 0x7f020001;
	}
	//endregion
	
	//region  public static final class anim
	public static final class anim
	{
		public static final int card_in = 0x7f010000;
		public static final int card_out = 0x7f010001;
	}
	//endregion
	
} //R
