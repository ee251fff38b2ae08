package app.chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** View and menu item ids (R.id): each constant is {@code static final int name = R.id.name;}. */
public final class ViewIds {
    public static final int infoRowLayout = R.id.infoRowLayout;
    public static final int infoTitle = R.id.infoTitle;
    public static final int infoValue = R.id.infoValue;
    public static final int descriptionPanel = R.id.descriptionPanel;
    public static final int descriptionContainer = R.id.descriptionContainer;
    public static final int instrument_list = R.id.instrument_list;
    public static final int instrumentName = R.id.instrumentName;
    public static final int instrumentDescription = R.id.instrumentDescription;
    public static final int instrumentDetails = R.id.instrumentDetails;
    public static final int instrumentStatus = R.id.instrumentStatus;
    public static final int instrumentImage = R.id.instrumentImage;
    public static final int instrument_name = R.id.instrument_name;
    public static final int instrument_description = R.id.instrument_description;
    public static final int instrument_enabled_check = R.id.instrument_enabled_check;
    public static final int connection_spinner = R.id.connection_spinner;
    public static final int gps_filter_check = R.id.gps_filter_check;
    public static final int compass_settings_layout = R.id.compass_settings_layout;
    public static final int apply_declination_check = R.id.apply_declination_check;
    public static final int sounder_offset_header = R.id.sounder_offset_header;
    public static final int sounder_surface_offset_row = R.id.sounder_surface_offset_row;
    public static final int sounder_surface_offset_edit = R.id.sounder_surface_offset_edit;
    public static final int sounder_keel_offset_row = R.id.sounder_keel_offset_row;
    public static final int sounder_keel_offset_edit = R.id.sounder_keel_offset_edit;
    public static final int connectionIcon = R.id.connectionIcon;
    public static final int connectionName = R.id.connectionName;
    public static final int editEmail = R.id.editEmail;
    public static final int editPassword = R.id.editPassword;
    public static final int textDescription = R.id.textDescription;
    public static final int buttonCancel = R.id.buttonCancel;
    public static final int okButton = R.id.okButton;
    public static final int createButton = R.id.createButton;
    public static final int userNameField = R.id.userNameField;
    public static final int passwordField = R.id.passwordField;
    public static final int editEmailConfirm = R.id.editEmailConfirm;
    public static final int editPasswordConfirm = R.id.editPasswordConfirm;
    public static final int editFirstName = R.id.editFirstName;
    public static final int editLastName = R.id.editLastName;
    public static final int editStreet = R.id.editStreet;
    public static final int editCity = R.id.editCity;
    public static final int editPostcode = R.id.editPostcode;
    public static final int editOrganization = R.id.editOrganization;
    public static final int editPhone = R.id.editPhone;
    public static final int checkOptIn = R.id.checkOptIn;
    public static final int spinnerCountry = R.id.spinnerCountry;
    public static final int buttonOk = R.id.buttonOk;
}
