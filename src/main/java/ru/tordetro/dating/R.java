package ru.tordetro.dating;

/**
 * Автоматически сгенерированный класс ресурсов.
 *
 * <p>Содержит ID ресурсов приложения из папки проекта <b>res/</b>.
 */
public final class R {
    private R() {}

    /** Класс для анимационных ресурсов. */
    public static final class anim {
        private anim() {}

        public static int fade_in = 0x7f01001c;

        public static int fade_out = 0x7f01001d;

        public static int slide_in_right = 0x7f01002e;

        public static int slide_out_left = 0x7f01002f;
    }

    /** Класс для ресурсов-массивов. */
    public static final class array {
        private array() {}

        public static int body_types = 0x7f030000;

        public static int country_codes = 0x7f030001;

        public static int days = 0x7f030002;

        public static int education_levels = 0x7f030003;

        public static int interests_list = 0x7f030004;

        public static int marital_statuses = 0x7f030005;

        public static int months = 0x7f030006;

        public static int relationship_goals = 0x7f030007;

        public static int years = 0x7f030008;
    }

    /** Класс для цветовых ресурсов. */
    public static final class color {
        private color() {}

        public static int background_dark = 0x7f06001d;

        public static int background_dark_gradient_end = 0x7f06001e;

        public static int background_dark_gradient_start = 0x7f06001f;

        public static int black = 0x7f060024;

        public static int cloud_dancer = 0x7f060033;

        public static int gold_1 = 0x7f06006d;

        public static int gold_2 = 0x7f06006e;

        public static int gold_3 = 0x7f06006f;

        public static int gold_4 = 0x7f060070;

        public static int gold_5 = 0x7f060071;

        public static int mint_fresh = 0x7f060376;

        public static int pink = 0x7f0603b0;

        public static int surface_dark = 0x7f0603bf;

        public static int surface_transparent = 0x7f0603c0;

        public static int warm_text = 0x7f0603cb;

        public static int white = 0x7f0603cc;
    }

    /** Класс для ресурсов-изображений (drawables). */
    public static final class drawable {
        private drawable() {}

        public static int back_1 = 0x7f08007a;

        public static int bg_dark_gradient = 0x7f08007b;

        public static int bg_edit_text = 0x7f08007c;

        public static int bg_edit_text_dark = 0x7f08007d;

        public static int bg_gradient_button = 0x7f08007e;

        public static int bg_gradient_gold_button = 0x7f08007f;

        public static int bg_message_in = 0x7f080080;

        public static int bg_message_input = 0x7f080081;

        public static int bg_message_out = 0x7f080082;

        public static int circle_green = 0x7f08008b;

        public static int gradient_bottom = 0x7f0800a6;

        public static int gradient_text_gold = 0x7f0800a7;

        public static int ic_arrow_left = 0x7f0800a9;

        public static int ic_arrow_right = 0x7f0800aa;

        public static int ic_attach = 0x7f0800ab;

        public static int ic_calendar = 0x7f0800ac;

        public static int ic_close = 0x7f0800b5;

        public static int ic_dislike_heart = 0x7f0800b6;

        public static int ic_done = 0x7f0800b7;

        public static int ic_done_all = 0x7f0800b8;

        public static int ic_female_placeholder = 0x7f0800bb;

        public static int ic_gesture_swipe = 0x7f0800bc;

        public static int ic_heart_arrow = 0x7f0800bd;

        public static int ic_heart_filled = 0x7f0800be;

        public static int ic_launcher_background = 0x7f0800c0;

        public static int ic_launcher_foreground = 0x7f0800c1;

        public static int ic_like = 0x7f0800c2;

        public static int ic_like_pink = 0x7f0800c3;

        public static int ic_logout = 0x7f0800c4;

        public static int ic_male_placeholder = 0x7f0800c8;

        public static int ic_map = 0x7f0800c9;

        public static int ic_matches = 0x7f0800ca;

        public static int ic_paste = 0x7f0800d0;

        public static int ic_photo = 0x7f0800d1;

        public static int ic_profile = 0x7f0800d2;

        public static int ic_settings = 0x7f0800d4;

        public static int ic_swipe_down = 0x7f0800d5;

        public static int ic_tap_hand = 0x7f0800d6;

        public static int ic_users = 0x7f0800d7;

        public static int icon1 = 0x7f0800d8;

        public static int my_background = 0x7f080114;

        public static int my_background_1 = 0x7f080115;

        public static int ripple_gold = 0x7f080124;

        public static int scrollbar_thumb = 0x7f080125;

        public static int view_tap_hint = 0x7f080129;

        public static int your_chat_background = 0x7f08012a;
    }

    /** Класс для идентификаторов. */
    public static final class id {
        private id() {}

        public static int btnAddPhoto = 0x7f090074;

        public static int btnAttach = 0x7f090075;

        public static int btnCancel = 0x7f090076;

        public static int btnCancelSubscription = 0x7f090077;

        public static int btnChat = 0x7f090078;

        public static int btnDelete = 0x7f090079;

        public static int btnDeleteProfile = 0x7f09007a;

        public static int btnDislike = 0x7f09007b;

        public static int btnLike = 0x7f09007c;

        public static int btnLogin = 0x7f09007d;

        public static int btnPaste = 0x7f09007e;

        public static int btnRegister = 0x7f09007f;

        public static int btnSave = 0x7f090080;

        public static int btnSend = 0x7f090081;

        public static int btnSetMain = 0x7f090082;

        public static int btnSupport = 0x7f090083;

        public static int btnUnlike = 0x7f090084;

        public static int cardEditProfile = 0x7f090089;

        public static int cardIncomingLikes = 0x7f09008a;

        public static int cardLikedUsers = 0x7f09008b;

        public static int cardLogout = 0x7f09008c;

        public static int cardMatches = 0x7f09008d;

        public static int cardMyPhotos = 0x7f09008e;

        public static int cardNearby = 0x7f09008f;

        public static int cardSettings = 0x7f090090;

        public static int cardView = 0x7f090091;

        public static int cardViewUsers = 0x7f090092;

        public static int cbInterest = 0x7f090094;

        public static int cbPrivacy = 0x7f090095;

        public static int cbTerms = 0x7f090096;

        public static int chipGroupInterests = 0x7f0900a1;

        public static int dotsContainerFullscreen = 0x7f0900d2;

        public static int dotsContainerProfile = 0x7f0900d3;

        public static int etBio = 0x7f0900ed;

        public static int etCity = 0x7f0900ee;

        public static int etEmail = 0x7f0900ef;

        public static int etHeight = 0x7f0900f0;

        public static int etMaxAge = 0x7f0900f1;

        public static int etMessage = 0x7f0900f2;

        public static int etMinAge = 0x7f0900f3;

        public static int etName = 0x7f0900f4;

        public static int etOccupation = 0x7f0900f5;

        public static int etPassword = 0x7f0900f6;

        public static int etPhone = 0x7f0900f7;

        public static int etWeight = 0x7f0900f8;

        public static int flImageContainer = 0x7f090107;

        public static int homeRecyclerView = 0x7f09011f;

        public static int infoPanel = 0x7f09012e;

        public static int ivAvatar = 0x7f090135;

        public static int ivIcon = 0x7f090136;

        public static int ivLeftArrow = 0x7f090137;

        public static int ivMainBadge = 0x7f090138;

        public static int ivMatchBadge = 0x7f090139;

        public static int ivOnlineStatus = 0x7f09013a;

        public static int ivPartnerAvatar = 0x7f09013b;

        public static int ivPhoto = 0x7f09013c;

        public static int ivPhotoPager = 0x7f09013d;

        public static int ivRightArrow = 0x7f09013e;

        public static int ivStatus = 0x7f09013f;

        public static int llPhysical = 0x7f09014e;

        public static int mapview = 0x7f090152;

        public static int messageContainer = 0x7f09016d;

        public static int messageInputContainer = 0x7f09016e;

        public static int photoView = 0x7f0901c6;

        public static int progressBar = 0x7f0901cc;

        public static int rbFemale = 0x7f0901d1;

        public static int rbMale = 0x7f0901d2;

        public static int recyclerView = 0x7f0901d4;

        public static int rgGender = 0x7f0901d8;

        public static int rvInterests = 0x7f0901e0;

        public static int rvPhotos = 0x7f0901e1;

        public static int sliderRadius = 0x7f090203;

        public static int spinnerBodyType = 0x7f09020b;

        public static int spinnerCountryCode = 0x7f09020c;

        public static int spinnerDay = 0x7f09020d;

        public static int spinnerEducation = 0x7f09020e;

        public static int spinnerGoal = 0x7f09020f;

        public static int spinnerMaritalStatus = 0x7f090210;

        public static int spinnerMonth = 0x7f090211;

        public static int spinnerYear = 0x7f090212;

        public static int switchNotifications = 0x7f090229;

        public static int textView = 0x7f090242;

        public static int toolbar = 0x7f090251;

        public static int tvBio = 0x7f090262;

        public static int tvBodyType = 0x7f090263;

        public static int tvCity = 0x7f090264;

        public static int tvEducation = 0x7f090265;

        public static int tvEmpty = 0x7f090266;

        public static int tvError = 0x7f090267;

        public static int tvForgotPassword = 0x7f090268;

        public static int tvGoal = 0x7f090269;

        public static int tvHeight = 0x7f09026a;

        public static int tvInterestsLabel = 0x7f09026b;

        public static int tvLastMessage = 0x7f09026c;

        public static int tvMaritalStatus = 0x7f09026d;

        public static int tvMessage = 0x7f09026e;

        public static int tvName = 0x7f09026f;

        public static int tvNameAge = 0x7f090270;

        public static int tvOccupation = 0x7f090271;

        public static int tvPartnerName = 0x7f090272;

        public static int tvPrivacy = 0x7f090273;

        public static int tvPrivacyLink = 0x7f090274;

        public static int tvPrivacyText = 0x7f090275;

        public static int tvRadiusValue = 0x7f090276;

        public static int tvTerms = 0x7f090277;

        public static int tvTermsLink = 0x7f090278;

        public static int tvTermsText = 0x7f090279;

        public static int tvTime = 0x7f09027a;

        public static int tvTitle = 0x7f09027b;

        public static int tvTyping = 0x7f09027c;

        public static int tvWeight = 0x7f09027d;

        public static int tvWelcome = 0x7f09027e;

        public static int usersRecyclerView = 0x7f090284;

        public static int viewPagerFullscreen = 0x7f090287;

        public static int viewPagerProfile = 0x7f090288;

        public static int webView = 0x7f090293;
    }

    /** Класс для layout-ресурсов. */
    public static final class layout {
        private layout() {}

        public static int activity_chat = 0x7f0c001c;

        public static int activity_edit_profile = 0x7f0c001d;

        public static int activity_forgot_password = 0x7f0c001e;

        public static int activity_fullscreen_photo = 0x7f0c001f;

        public static int activity_home = 0x7f0c0020;

        public static int activity_incoming_likes = 0x7f0c0021;

        public static int activity_liked_users = 0x7f0c0022;

        public static int activity_login = 0x7f0c0023;

        public static int activity_main = 0x7f0c0024;

        public static int activity_matches = 0x7f0c0025;

        public static int activity_nearby_map = 0x7f0c0026;

        public static int activity_photos = 0x7f0c0027;

        public static int activity_privacy = 0x7f0c0028;

        public static int activity_profile = 0x7f0c0029;

        public static int activity_register = 0x7f0c002a;

        public static int activity_settings = 0x7f0c002b;

        public static int activity_subscription = 0x7f0c002c;

        public static int activity_terms = 0x7f0c002d;

        public static int activity_users = 0x7f0c002e;

        public static int item_fullscreen_photo = 0x7f0c0041;

        public static int item_home_menu = 0x7f0c0042;

        public static int item_interest = 0x7f0c0043;

        public static int item_liked_user = 0x7f0c0044;

        public static int item_match = 0x7f0c0045;

        public static int item_message_in = 0x7f0c0046;

        public static int item_message_in_image = 0x7f0c0047;

        public static int item_message_out = 0x7f0c0048;

        public static int item_message_out_image = 0x7f0c0049;

        public static int item_photo = 0x7f0c004a;

        public static int item_photo_pager = 0x7f0c004b;

        public static int item_user_card = 0x7f0c004c;

        public static int view_scroll_hint = 0x7f0c008c;

        public static int view_tap_hint = 0x7f0c008d;
    }

    /** Класс для иконок. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_foreground = 0x7f0e0001;

        public static int ic_launcher_round = 0x7f0e0002;
    }

    /** Класс для строковых ресурсов (string values). */
    public static final class string {
        private string() {}

        public static int accept_privacy = 0x7f10001b;

        public static int accept_terms = 0x7f10001c;

        public static int age_range = 0x7f10001d;

        public static int app_name = 0x7f100021;

        public static int background_image_desc = 0x7f100023;

        public static int bio_hint = 0x7f100024;

        public static int bio_placeholder = 0x7f100025;

        public static int birth_date_label = 0x7f100026;

        public static int birthdate_hint = 0x7f100027;

        public static int cancel = 0x7f100034;

        public static int cancel_subscription = 0x7f100035;

        public static int chat = 0x7f100039;

        public static int city_hint = 0x7f10003a;

        public static int city_placeholder = 0x7f10003b;

        public static int clipboard_empty = 0x7f10003d;

        public static int country_code_label = 0x7f100052;

        public static int delete_profile = 0x7f100055;

        public static int dislike = 0x7f100056;

        public static int edit_profile = 0x7f100058;

        public static int email_hint = 0x7f100059;

        public static int error_loading = 0x7f10005c;

        public static int error_phone_digits = 0x7f10005d;

        public static int female = 0x7f100061;

        public static int fill_all_fields = 0x7f100062;

        public static int forgot_password = 0x7f100063;

        public static int forgot_password_instructions = 0x7f100064;

        public static int from = 0x7f100065;

        public static int incoming_likes = 0x7f100069;

        public static int incoming_likes_icon_desc = 0x7f10006a;

        public static int incomplete_server_response = 0x7f10006b;

        public static int interests_label = 0x7f10006d;

        public static int like = 0x7f10006f;

        public static int liked_users = 0x7f100070;

        public static int liked_users_desc = 0x7f100071;

        public static int location_not_available = 0x7f100072;

        public static int location_permission_denied = 0x7f100073;

        public static int login_button = 0x7f100074;

        public static int login_error_code = 0x7f100075;

        public static int login_success = 0x7f100076;

        public static int logout = 0x7f100077;

        public static int logout_desc = 0x7f100078;

        public static int male = 0x7f1000cc;

        public static int matches = 0x7f1000cd;

        public static int matches_desc = 0x7f1000ce;

        public static int my_photos = 0x7f100127;

        public static int my_photos_desc = 0x7f100128;

        public static int name_age_placeholder = 0x7f100129;

        public static int name_hint = 0x7f10012a;

        public static int nearby = 0x7f10012e;

        public static int nearby_desc = 0x7f10012f;

        public static int network_error = 0x7f100130;

        public static int no_incoming_likes = 0x7f100131;

        public static int notifications = 0x7f100133;

        public static int online_status_desc = 0x7f100134;

        public static int password_hint = 0x7f100135;

        public static int paste = 0x7f100137;

        public static int phone_hint = 0x7f10013c;

        public static int phone_placeholder_template = 0x7f10013d;

        public static int photo_description = 0x7f10013e;

        public static int privacy_link = 0x7f10013f;

        public static int privacy_text = 0x7f100140;

        public static int profile = 0x7f100141;

        public static int profile_desc = 0x7f100142;

        public static int register_button = 0x7f100145;

        public static int save = 0x7f100146;

        public static int search_radius = 0x7f100148;

        public static int send = 0x7f10014d;

        public static int separator_pipe = 0x7f10014e;

        public static int settings = 0x7f10014f;

        public static int settings_desc = 0x7f100150;

        public static int support = 0x7f100158;

        public static int terms_link = 0x7f10015c;

        public static int terms_text = 0x7f10015d;

        public static int to = 0x7f10015e;

        public static int users = 0x7f100161;

        public static int users_desc = 0x7f100162;

        public static int welcome_loading = 0x7f100163;

        public static int welcome_text = 0x7f100164;
    }

    /** Класс для стилей. */
    public static final class style {
        private style() {}

        public static int CircleImageView = 0x7f110125;

        public static int SpinnerItemText = 0x7f1101be;

        public static int SpinnerPopupTheme = 0x7f1101bf;

        public static int SpinnerTheme = 0x7f1101c0;

        public static int Theme_TordeTro = 0x7f1102c0;

        public static int Widget_TordeTro_Card = 0x7f1104d6;

        public static int Widget_TordeTro_EditText = 0x7f1104d7;

        public static int Widget_TordeTro_GoldButton = 0x7f1104d8;

        public static int Widget_TordeTro_GoldCard = 0x7f1104d9;

        public static int Widget_TordeTro_GradientButton = 0x7f1104da;

        public static int Widget_TordeTro_TextInputLayout = 0x7f1104db;
    }

    /** Класс для XML-ресурсов. */
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;
    }
}
