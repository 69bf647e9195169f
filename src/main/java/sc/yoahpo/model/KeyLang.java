/*
 * Holds a fixed set of string keys, one for each piece of user-facing text, and hands each key out
 * through its own getter with no other logic. No method assigns the private keys after their
 * declaration, so every instance returns the same values. That is why callers can build a fresh
 * instance wherever a key is needed, as both fragments here do with new KeyLang(). A getter's
 * result is what a caller passes on, for example to AllCommand.getLangFromJson in
 * NeMailInPutFragment. Changing a field's text therefore changes what that call receives, while
 * renaming a getter does not.
 */
package sc.yoahpo.model;

public class KeyLang {
    /**
     * Each entry pairs a field name with the key text its getter returns. Some names share a key:
     * hintPassWord and hintCreatePassWord both give "password", forgetPassWordSteOTP and
     * inputOTPFromSMS both give "fill_otp_sms", and forgetPassWordSteInputPass and
     * hintCreatePassWordNew both give "new_password_set". Editing one field of such a pair leaves
     * the other as it was. Field names do not always spell out their key: menuTransfer gives
     * "transfer_money" and historyListPay gives "statement". When tracing where a key is used,
     * search for the key text, not the field name.
     */
    private String exitApp = "exit_app",
            conNectInternet = "internet_connection",
            ok = "ok",
            reload = "try_again",
            noReload = "no_thank",
            cancel = "cancel",
            country = "select_country",
            hintPhoneNumber = "phone_number",
            hintPassWord = "password",
            forgotPassWord = "forget_password",
            help = "help",
            login = "login",
            or = "_or",
            register = "register",
            errorPleaseTryAgain = "error_please_try_again",
            alertLogin = "alert_login",
            serviceMessage = "service_message",
            blockLogin = "block_login",
            timeRemain = "time_remain",
            second = "second",
            maintenance = "maintenance",
            update = "update",
            back = "back",
            forgetPassWordStePhone = "fill_registered_phone",
            checkMember = "member_check",
            forgetPassWordSteOTP = "fill_otp_sms",
            firmOTP = "confirm_otp",
            forgetPassWordSteInputPass = "new_password_set",
            hintCreatePassWord = "password",
            hintFirmPassWord = "password_repeat",
            save = "save",
            alertPassWordDoNotMatch = "password_not_match",
            registerStepProfile = "",
            registerStepPhone = "register_step1",
            registerStepOTP = "register_step2",
            otpNew = "re_otp",
            registerStepPass = "register_step3",
            next = "next",
            registerStepPin = "register_step4",
            firmRegister = "register_confirm",
            hintEmail = "",
            selectImage = "",
            inputPin = "input_pin",
            menuHome = "home",
            menuTransfer = "transfer_money",
            menuSetting = "setting",
            share = "share",
            historyListPay = "statement",
            managerPhoneBook = "mange_phonebook",
            managerPhoneBookId = "mange_phonebook_user",
            close = "close",
            hintName = "name",
            noHistory = "statement_empty",
            saveSuccess = "save_success",
            alertLoginWeb = "alert_login_web",
            scanQRCode = "scan_qrcode",
            enterAcc = "input_receiver_account",
            selectNamePhoneBook = "select_phonebook",
            alertPayMe = "alert_scan_qrcode2",
            alertNoUser = "alert_scan_qrcode3",
            noNamePhoneBook = "phonebook_empty",
            selectCurrency = "select_currency",
            currency_cup = "currency_cop",
            currency_cny = "currency_cny",
            currency_usa = "currency_usd",
            currency_thb = "currency_thb",
            enterYod = "enter_money",
            currencyToSelect = "selected_currency",
            hintInputYod = "amount_money",
            alertEnterYod = "fill_amount_more_than_zero",
            billYod = "transfer_amount",
            successPay = "transfer_process_success",
            blackHome = "back_home",
            resScanError = "res_scan_error",
            setCam = "set_cam",
            appVersion = "app_version",
            menuNewPhoneNumber = "change_phonenumber",
            menuNewPassWord = "change_password",
            menuNewPin = "change_pin",
            menuForgetPin = "forget_pin",
            menuSelectLang = "change_language",
            menuContact = "contact_us",
            menuLogout = "logout",
            inputOTPFromSMS = "fill_otp_sms",
            check = "check",
            hintPassOld = "password_old",
            hintCreatePassWordNew = "new_password_set",
            hintFirmPassWordNew = "password_new_repeat",
            inputPinOld = "fill_old_pin",
            inputPinNew = "fill_new_pin",
            inputFirmPinNew = "confirm_new_pin",
            alertPinNewError = "pin_not_match",
            contactOHOPay = "contact_ohopay",
            txtShareMoney = "txt_share";

    /**
     * Unlike the block above, these fields have no access modifier. Other classes in
     * sc.yoahpo.model can therefore read or assign them directly, and their getters return
     * whatever was last assigned. Each one starts as an empty string, as do registerStepProfile,
     * hintEmail and selectImage in the block above.
     */
    String edit = "",
            profile = "",
            previous = "",
            neat = "",
            skip = "",
            hintInputAcc = "",
            alertErrorSelectImage = "",
            lineOHOPay = "",
            weChatOHOPay = "",
            gmailOHOPay = "",
            alertPassWordNewError = "";

    /**
     * Takes no arguments and sets nothing: all values come from the field initialisers, which run
     * before this body.
     */
    public KeyLang() {
    }

    /**
     * Like every getter below, this returns its field as it stands, with no lookup, fallback or
     * null check.
     */
    public String getConNectInternet() {
        return conNectInternet;
    }

    public String getCancel() {
        return cancel;
    }

    public String getMenuNewPin() {
        return menuNewPin;
    }

    public String getCountry() {
        return country;
    }

    public String getHintPassWord() {
        return hintPassWord;
    }

    public String getForgotPassWord() {
        return forgotPassWord;
    }

    public String getHelp() {
        return help;
    }

    public String getLogin() {
        return login;
    }

    public String getOr() {
        return or;
    }

    public String getRegister() {
        return register;
    }

    public String getClose() {
        return close;
    }

    public String getRegisterStepPhone() {
        return registerStepPhone;
    }

    public String getRegisterStepOTP() {
        return registerStepOTP;
    }

    public String getRegisterStepPass() {
        return registerStepPass;
    }

    public String getRegisterStepProfile() {
        return registerStepProfile;
    }

    public String getRegisterStepPin() {
        return registerStepPin;
    }

    public String getInputPin() {
        return inputPin;
    }

    public String getHintEmail() {
        return hintEmail;
    }

    public String getHintPhoneNumber() {
        return hintPhoneNumber;
    }

    public String getCheckMember() {
        return checkMember;
    }

    public String getSave() {
        return save;
    }

    public String getSelectImage() {
        return selectImage;
    }

    public String getFirmOTP() {
        return firmOTP;
    }

    public String getFirmRegister() {
        return firmRegister;
    }

    public String getMenuNewPassWord() {
        return menuNewPassWord;
    }

    public String getOtpNew() {
        return otpNew;
    }

    /**
     * This getter, and those for profile, previous, neat, skip, hintInputAcc,
     * alertErrorSelectImage, lineOHOPay, weChatOHOPay, gmailOHOPay and alertPassWordNewError,
     * reads the package-private block. Their results can change if code in this package assigns
     * those fields.
     */
    public String getEdit() {
        return edit;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * Returns the same key as getHintPassWord, so both hints go through one entry.
     */
    public String getHintCreatePassWord() {
        return hintCreatePassWord;
    }

    public String getHintFirmPassWord() {
        return hintFirmPassWord;
    }

    public String getHintPassOld() {
        return hintPassOld;
    }

    /**
     * Returns the same key as getForgetPassWordSteInputPass.
     */
    public String getHintCreatePassWordNew() {
        return hintCreatePassWordNew;
    }

    public String getHintFirmPassWordNew() {
        return hintFirmPassWordNew;
    }

    public String getNext() {
        return next;
    }

    public String getPrevious() {
        return previous;
    }

    public String getNeat() {
        return neat;
    }

    public String getSkip() {
        return skip;
    }

    public String getContactOHOPay() {
        return contactOHOPay;
    }

    public String getOk() {
        return ok;
    }

    public String getReload() {
        return reload;
    }

    public String getNoReload() {
        return noReload;
    }

    public String getShare() {
        return share;
    }

    public String getHistoryListPay() {
        return historyListPay;
    }

    public String getSelectCurrency() {
        return selectCurrency;
    }

    public String getEnterAcc() {
        return enterAcc;
    }

    public String getScanQRCode() {
        return scanQRCode;
    }

    public String getHintInputAcc() {
        return hintInputAcc;
    }

    public String getEnterYod() {
        return enterYod;
    }

    public String getSuccessPay() {
        return successPay;
    }

    public String getBlackHome() {
        return blackHome;
    }

    public String getResScanError() {
        return resScanError;
    }

    public String getSetCam() {
        return setCam;
    }

    public String getHintInputYod() {
        return hintInputYod;
    }

    public String getCurrencyToSelect() {
        return currencyToSelect;
    }

    public String getAlertEnterYod() {
        return alertEnterYod;
    }

    public String getMenuNewPhoneNumber() {
        return menuNewPhoneNumber;
    }

    /**
     * Returns the same key as getForgetPassWordSteOTP.
     */
    public String getInputOTPFromSMS() {
        return inputOTPFromSMS;
    }

    public String getCheck() {
        return check;
    }

    public String getMenuSelectLang() {
        return menuSelectLang;
    }

    public String getMenuForgetPin() {
        return menuForgetPin;
    }

    public String getInputPinOld() {
        return inputPinOld;
    }

    public String getInputPinNew() {
        return inputPinNew;
    }

    public String getInputFirmPinNew() {
        return inputFirmPinNew;
    }

    public String getMenuContact() {
        return menuContact;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMenuLogout() {
        return menuLogout;
    }

    public String getAlertNoUser() {
        return alertNoUser;
    }

    public String getAlertErrorSelectImage() {
        return alertErrorSelectImage;
    }

    /**
     * NeMailInPutFragment passes this key to getLangFromJson for its fallback dialog. That dialog
     * appears when the check-email reply cannot be parsed, including when the request threw and
     * left the result empty.
     */
    public String getErrorPleaseTryAgain() {
        return errorPleaseTryAgain;
    }

    public String getAlertLogin() {
        return alertLogin;
    }

    public String getServiceMessage() {
        return serviceMessage;
    }

    public String getBlockLogin() {
        return blockLogin;
    }

    public String getTimeRemain() {
        return timeRemain;
    }

    public String getSecond() {
        return second;
    }

    public String getMaintenance() {
        return maintenance;
    }

    public String getUpdate() {
        return update;
    }

    public String getExitApp() {
        return exitApp;
    }

    public String getMenuHome() {
        return menuHome;
    }

    public String getMenuTransfer() {
        return menuTransfer;
    }

    public String getMenuSetting() {
        return menuSetting;
    }

    public String getBillYod() {
        return billYod;
    }

    public String getBack() {
        return back;
    }

    public String getManagerPhoneBook() {
        return managerPhoneBook;
    }

    public String getSelectNamePhoneBook() {
        return selectNamePhoneBook;
    }

    public String getManagerPhoneBookId() {
        return managerPhoneBookId;
    }

    public String getHintName() {
        return hintName;
    }

    public String getForgetPassWordStePhone() {
        return forgetPassWordStePhone;
    }

    public String getForgetPassWordSteOTP() {
        return forgetPassWordSteOTP;
    }

    public String getForgetPassWordSteInputPass() {
        return forgetPassWordSteInputPass;
    }

    public String getAlertPayMe() {
        return alertPayMe;
    }

    public String getLineOHOPay() {
        return lineOHOPay;
    }

    public String getWeChatOHOPay() {
        return weChatOHOPay;
    }

    public String getGmailOHOPay() {
        return gmailOHOPay;
    }

    public String getAlertPassWordNewError() {
        return alertPassWordNewError;
    }

    public String getAlertPinNewError() {
        return alertPinNewError;
    }

    public String getAlertPassWordDoNotMatch() {
        return alertPassWordDoNotMatch;
    }

    /**
     * Callers receive the key text, not the getter's name, so getCurrency_cup yields
     * "currency_cop" and getCurrency_usa yields "currency_usd".
     */
    public String getCurrency_cup() {
        return currency_cup;
    }

    public String getCurrency_cny() {
        return currency_cny;
    }

    public String getCurrency_usa() {
        return currency_usa;
    }

    public String getCurrency_thb() {
        return currency_thb;
    }

    public String getNoNamePhoneBook() {
        return noNamePhoneBook;
    }

    public String getNoHistory() {
        return noHistory;
    }

    public String getSaveSuccess() {
        return saveSuccess;
    }

    public String getAlertLoginWeb() {
        return alertLoginWeb;
    }

    /**
     * To add a new key, add both a field in one of the two blocks and a getter like these; nothing
     * in this class builds keys at runtime.
     */
    public String getTxtShareMoney() {
        return txtShareMoney;
    }
}
