/*
 * Android screen where an already identified driver completes sign-up by entering profile and
 * vehicle details, choosing a photo and accepting the terms before the data is posted to the
 * server. onCreate binds the views, registers validation rules and loads the driver from saved
 * state or the launching intent, closing the screen if none is found. The photo picker result
 * stores the chosen file in photoFile, which submitSignUp and onResume both read. submitSignUp
 * validates the form, builds form fields plus an optional file part and posts them through
 * driverApi. The reply comes back through the ApiCallback methods, which may run off the UI thread
 * and so switch to it.
 */
package com.beldario.captain.activities;

import app.shared.common.utils.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.screens.BaseActivity;
import app.api.ApiClient;
import app.api.SessionPreferences;
import com.app.network.common.ApiCallback;
import com.app.network.common.UploadPart;
import lib.forms.validator.core.FieldRule;
import lib.forms.validator.core.FieldValidator;
import lib.forms.validator.core.Rule;
import lib.forms.validator.core.ValidationError;
import lib.forms.validator.rules.EmailRule;
import lib.forms.validator.rules.LengthRule;
import lib.forms.validator.rules.RequiredRule;

import com.bluebox.validator.components.BlueBoxEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.beldario.captain.R;
import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.Driver;
import com.beldario.captain.models.ServerResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import pl.aprilapps.easyimage.DefaultCallback;
import pl.aprilapps.easyimage.ImageSource;
import pl.polak.clicknumberpicker.ClickNumberPickerView;

/**
 * Registered as the callback for driverApi in onCreate, so onProgress, onError and onSuccess
 * receive the results of the sign-up post.
 */
public class SignUpActivity extends BaseActivity implements ApiCallback {
    public TextView progressBarTitle;
    public ProgressBar progressBar;
    public ScrollView inputScrollView;
    public CircleImageView accountIcon;
    public BlueBoxEditText fullNameEditText;
    public BlueBoxEditText mobileNumberEditText;
    public BlueBoxEditText whatsAppNumberEditText;
    public RadioGroup genderRadioGroup;
    public Spinner citiesSpinner;
    public BlueBoxEditText neighborhoodEditText;
    public ClickNumberPickerView numberOfSeatsPicker;
    public BlueBoxEditText vehicleNumberEditText;
    public ClickNumberPickerView modelYearPicker;
    public CheckBox airConditionerCheckBox;
    public TextView airConditionerHint;
    public BlueBoxEditText emailEditText;
    public CheckBox termsCheckBox;
    public TextView termsTextView;
    public Button signUpButton;

    /**
     * Created in onCreate with the stored session token, so every request it sends carries that
     * token.
     */
    public ApiClient driverApi;
    public SessionPreferences session;
    /**
     * Null until the picker returns a valid image, and submitSignUp refuses to send while it is
     * null or unreadable.
     */
    public File photoFile;
    /**
     * The errors map is rebuilt on each submit, and onDestroy clears both of its maps.
     */
    public FieldValidator fieldValidator;
    /**
     * Required for the screen to stay open: its Uid and mobile number feed the form, and its
     * stored photo URL is a fallback.
     */
    public Driver signedInDriver;

    @Override
    public void onProgress(int progress, String function) {

    }

    /**
     * An unauthorized status closes the screen without a message; any other failure hides the
     * progress view and shows an indefinite no-connection snackbar.
     */
    @Override
    public void onError(ServerResponse serverResponse, String function) {
        if (serverResponse.getStatusCode() == HttpsURLConnection.HTTP_UNAUTHORIZED)
            finish();
        else {
            runOnUiThread(() -> {
                showProgress(false);
                showSnackbar(R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
            });
        }
    }

    @Override
    public void onSuccess(ApiResponse apiResponse, String function) {
        // The driver is read only when the response is not flagged as an error, so a null driver
        // here selects the error dialog below.
        Driver driver = !apiResponse.isError() ? (Driver)apiResponse.getData() : null;

        runOnUiThread(() -> {
            showProgress(false);

            if (driver != null) {
                AppUtils.showDialog(this, (dialog) -> {

                    // Response code 1 leads to MainActivity and any other success code leads to
                    // DocumentsActivity; either way the driver is passed on and this screen closes
                    // once the dialog callback runs.
                    Class<?> nextActivityClass = apiResponse.getCode() != 1
                            ? DocumentsActivity.class : MainActivity.class;

                    Intent intent = new Intent(SignUpActivity.this, nextActivityClass);
                    intent.putExtra("signed_in_driver", driver);
                    startActivity(intent);
                    finish();

                }, R.string.app_name, R.string.signed_up);
            }
            else {
                // The response code is mapped to a message by AppUtils.errorMessage, and the form
                // stays visible so the user can retry.
                AppUtils.showDialog(this, null, R.string.app_name, AppUtils.errorMessage(apiResponse.getCode()));
            }
        });
    }

    /**
     * Hides the keyboard and opens a chooser for a single image; the result arrives in
     * onActivityResult, and a failure to build the chooser is only logged.
     */
    public void pickImage(View view) {
        AppUtils.hideKeyboard(this);

        String title = getString(R.string.app_name);

        try {
            Intent chooseIntent = AppUtils.createChooserIntent(this, title, true, 0);
            startActivityForResult(chooseIntent, 37740);
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping submit while the terms box is unchecked disables the button and stops; the terms
     * checkbox listener enables it again once the box is checked.
     */
    public void submitSignUp(View view) {
        if (!termsCheckBox.isChecked()) {
            signUpButton.setEnabled(false);
            return;
        }

        AppUtils.hideKeyboard(this);

        // Validate every field and keep the first failing rule of each one.
        fieldValidator.errors = new HashMap<>();
        // For each registered field the rules are tried in order, null rules are skipped, and the
        // loop stops at the first failing rule. For example, a one-letter name passes the required
        // rule but fails the length-3 rule, so only that error is recorded.
        for (Map.Entry<BlueBoxEditText, FieldRule> entry : fieldValidator.fieldRules.entrySet()) {
            FieldRule fieldRule = entry.getValue();
            ValidationError validationError = null;
            for (Rule rule : fieldRule.rules) {
                if (rule != null && !rule.isValid(fieldRule.field.getValue())) {
                    validationError = new ValidationError(fieldRule.field, rule.getErrorMessageRes());
                    break;
                }
            }
            if (validationError != null)
                fieldValidator.errors.put(entry.getKey(), validationError);
        }

        // Checks run in a fixed order: field errors first, then the photo, then the city, so at
        // most one dialog appears per tap and nothing is sent until all pass.
        if (!fieldValidator.errors.isEmpty()) {
            for (Map.Entry<BlueBoxEditText, ValidationError> entry : fieldValidator.errors.entrySet())
                entry.getKey().setError(getString(entry.getValue().messageRes));
        }
        else if (photoFile == null || !photoFile.canRead())
            AppUtils.showDialog(this, null, R.string.app_name, R.string.error_photo);
        else if (citiesSpinner.getSelectedItemPosition() == 0)
            AppUtils.showDialog(this, null, R.string.app_name, R.string.error_city);
        else {

            // The form is hidden from here on and shown again only by onSuccess or onError.
            showProgress(true);

            String name = this.fullNameEditText.getValue();

            // The gender value comes from the tag of the checked radio button rather than its
            // text, so each button in the layout needs a string tag.
            String gender = (String)this.findViewById(genderRadioGroup.getCheckedRadioButtonId()).getTag();

            String whatsAppNumber = whatsAppNumberEditText.getValue();

            // Spinner position 0 is the unselected entry, which the check above rejects, so
            // positions are shifted down by one to index the codes array; for example, position 3
            // reads cities_codes[2].
            int cityPosition = citiesSpinner.getSelectedItemPosition() - 1;
            String cityId = getResources().getStringArray(R.array.cities_codes)[cityPosition];

            String neighborhood = neighborhoodEditText.getValue();

            int numberOfSeats = (int)numberOfSeatsPicker.getValue();

            String vehicleNumber = vehicleNumberEditText.getValue();

            int modelYear = (int)modelYearPicker.getValue();

            boolean airConditioner = airConditionerCheckBox.isChecked();

            String email = emailEditText.getValue();

            Map<String, String> postData = new HashMap<>();
            postData.put("Uid", signedInDriver.getUid());
            postData.put("Name", name);
            postData.put("Gender", gender);
            postData.put("WhatsAppNumber", whatsAppNumber);
            postData.put("City", cityId);
            postData.put("Neighborhood", neighborhood);
            // Numbers are formatted with Locale.US so the server always receives ASCII digits
            // whatever the device locale is.
            postData.put("NumberOfSeats", String.format(Locale.US, "%d", numberOfSeats));
            postData.put("VehicleNumber", vehicleNumber);
            postData.put("ModelYear", String.format(Locale.US, "%d", modelYear));
            postData.put("AirConditioner", Boolean.toString(airConditioner));

            // Email is optional, so the field is left out when it is empty rather than sent as an
            // empty string.
            if (!email.isEmpty())
                postData.put("Email", email);

            // Uploaded files
            ArrayList<UploadPart> uploadedFiles = new ArrayList<>();

            // Photo part
            if (photoFile != null && photoFile.canRead()) {
                try {
                    String fileName = photoFile.getName();
                    // Everything after the last dot becomes the extension, so "photo.jpg" gives
                    // "jpg" and the content type "image/jpg". A name with no dot yields index 0,
                    // which makes the whole name the extension.
                    String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    String fileContentType = String.format(Locale.US, "image/%s",
                            extension == null || extension.isEmpty() ? "*" : extension);
                    // Any exception while building the part is only logged, which leaves
                    // uploadedFiles empty and allows the PhotoUrl fallback below.
                    UploadPart filePart = new UploadPart("PhotoFile", fileContentType, extension, photoFile);
                    uploadedFiles.add(filePart);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // /Photo part

            if (uploadedFiles.isEmpty() && signedInDriver != null && signedInDriver.getPhotoUrl() != null) {
                // Previously uploaded photo
                postData.put("PhotoUrl", signedInDriver.getPhotoUrl());
            }

            // Try to retrieve previous app instance ID stored on the system.
            String instanceId = session.getInstanceId();

            // With a stored instance ID the request goes out immediately. Otherwise the post
            // happens inside the Firebase success listener, after a non-empty token has been saved
            // to the session and added to the data.
            if (instanceId != null && !instanceId.isEmpty()) {
                // Use the existing app instance ID.
                postData.put("InstanceId", instanceId);

                // Send sign up data through the API.
                driverApi.postAsync("Drivers", "SignUp", postData, uploadedFiles);
            } else {
                // No stored app instance ID. Refresh the instance ID and then send sign up data.

                // Use Firebase to generate or refresh the app instance ID
                FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(instanceIdResp -> {
                        // An empty or null token is neither stored nor added, but the sign-up data
                        // is still sent without an InstanceId field.
                        if (instanceIdResp.getToken() != null && !instanceIdResp.getToken().isEmpty()) {
                            // Store the app instance ID for future use.
                            session.setInstanceId(instanceIdResp.getToken());
                            // Use the new app instance ID.
                            postData.put("InstanceId", instanceIdResp.getToken());
                        }

                        // Send sign up data through the API.
                        driverApi.postAsync("Drivers", "SignUp", postData, uploadedFiles);
                    });
            }
        }
    }

    /**
     * Delegates result handling to AppUtils with a callback that accepts the first picked image,
     * checks that it is valid and previews it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, ImageSource source, int type) {
                if (!imageFiles.isEmpty()) {

                    // An invalid image shows a dialog and returns early, so any photo picked
                    // before it stays in photoFile.
                    if (!AppUtils.isValidImage(imageFiles.get(0))) {
                        AppUtils.showDialog(SignUpActivity.this, null, R.string.app_name, R.string.invalid_image);
                        return;
                    }

                    // Only the first file is used; onCreate also sets the picker preference that
                    // turns off multiple selection.
                    photoFile = imageFiles.get(0);

                    // Picasso draws the picked file into the round account icon, falling back to
                    // the default user drawable both while loading and on error.
                    Picasso.get()
                            .load(photoFile)
                            .noFade()
                            .fit()
                            .placeholder(R.drawable.default_user)
                            .error(R.drawable.default_user)
                            .into(accountIcon);
                }
            }

            @Override
            public void onImagePickerError(Exception exception, ImageSource source, int type) {

            }

            @Override
            public void onCanceled(ImageSource source, int type) {

                // Delete the file left by the canceled camera capture
                if (source == ImageSource.CAMERA_IMAGE) {
                    // Only the camera's file is deleted, so cancelling a camera capture never
                    // clears a photo picked earlier.
                    File cameraPhoto = AppUtils.getLastCameraPhoto(SignUpActivity.this);
                    if (cameraPhoto != null) {
                        try {
                            cameraPhoto.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // Send the app to the background instead of going back.
    @Override
    public void onBackPressed() {
        // Moving the task to the back keeps this activity alive, so the user cannot return to the
        // previous screen with the back button.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.activity_sign_up);

        session = new SessionPreferences(this);

        // The session must be created first because the API client is built with its stored token.
        driverApi = new ApiClient(this, session.getSessionToken());

        // Specify folder names of File picker
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("pl.aprilapps.folder_name", "Sample_Images").commit();

        // Both picker preferences are written with commit before any image request, so the picker
        // reads them synchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pl.aprilapps.easyimage.allow_multiple", false).commit();

        progressBarTitle = findViewById(R.id.progress_bar_title);

        progressBar = findViewById(R.id.progress_bar);

        inputScrollView = findViewById(R.id.input_scroll_view);

        accountIcon = findViewById(R.id.account_icon);

        fullNameEditText = findViewById(R.id.full_name_edit_text);
        mobileNumberEditText = findViewById(R.id.mobile_number_edit_text);
        whatsAppNumberEditText = findViewById(R.id.whats_app_number_edit_text);

        genderRadioGroup = findViewById(R.id.gender_radio_group);

        citiesSpinner = findViewById(R.id.cities_spinner);

        neighborhoodEditText = findViewById(R.id.neighborhood);

        numberOfSeatsPicker = findViewById(R.id.number_of_seats);

        vehicleNumberEditText = findViewById(R.id.vehicle_number);
        modelYearPicker = findViewById(R.id.model_year);
        airConditionerCheckBox = findViewById(R.id.air_conditioner);
        airConditionerHint = findViewById(R.id.air_conditioner_hint);

        emailEditText = findViewById(R.id.email_edit_text);

        termsCheckBox = findViewById(R.id.terms_checkbox);

        termsTextView = findViewById(R.id.terms_text_view);

        signUpButton = findViewById(R.id.sign_up_button);

        // Unselected by default.
        citiesSpinner.setSelection(0);

        // Set the maximum number of car's model year.
        int currentYear = GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
        // Capping the picker at the calendar year keeps future model years from being chosen.
        modelYearPicker.setMaxValue(currentYear);

        accountIcon.setOnClickListener(this::pickImage);

        termsCheckBox.setOnCheckedChangeListener((checkBox, checked) -> {
            signUpButton.setEnabled(checked);
        });

        signUpButton.setOnClickListener(this::submitSignUp);

        // Create field validator
        fieldValidator = new FieldValidator();
        // The name is both required and at least three characters long; the neighborhood, vehicle
        // number and WhatsApp number only need to be non-empty. The email rule is built with
        // false, which keeps it compatible with the empty email allowed in submitSignUp.
        fieldValidator.addRules(fullNameEditText, new Rule[]{new RequiredRule(R.string.error_name), new LengthRule(true, R.string.error_full_name, 3)});
        fieldValidator.addRules(neighborhoodEditText, new Rule[]{new RequiredRule(R.string.error_neighborhood)});
        fieldValidator.addRules(vehicleNumberEditText, new Rule[]{new RequiredRule(R.string.error_vehicle_number)});
        fieldValidator.addRules(whatsAppNumberEditText, new Rule[]{new RequiredRule(R.string.error_mobile_number)});
        fieldValidator.addRules(emailEditText, new Rule[]{new EmailRule(false, R.string.error_email)});

        // Try to load the signed-in driver object from caller activity or any stored data.
        Intent intent = getIntent();

        // Saved instance state is checked before the intent, so a driver restored after recreation
        // takes precedence over the original extra.
        if (state != null && state.containsKey("signed_in_driver")) {
            signedInDriver = (Driver) state.getSerializable("signed_in_driver");
        } else if (intent != null && intent.hasExtra("signed_in_driver")) {
            signedInDriver = (Driver) intent.getSerializableExtra("signed_in_driver");
        }

        // Without a driver the form cannot supply a Uid, so the screen closes, and the listeners
        // and prefills below are skipped.
        if (signedInDriver == null) {
            finish();
            return;
        }

        // Automatically fill the mobile number control with the driver's number.
        mobileNumberEditText.setText(signedInDriver.getMobileNumber());

        // Automatically fill the WhatsApp number control with the driver's number.
        whatsAppNumberEditText.setText(signedInDriver.getMobileNumber());

        // The air conditioner hint is shown only while the box is checked and hidden with GONE so
        // it takes no space.
        airConditionerCheckBox.setOnCheckedChangeListener((button, checked) -> {
            // Based on checked state
            airConditionerHint.setVisibility(checked ? View.VISIBLE : View.GONE);
        });

        // LinkMovementMethod makes links inside the terms text tappable.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clears the icon image, the photo reference and both validator maps before requesting garbage
     * collection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        accountIcon.setImageBitmap(null);
        photoFile = null;
        fieldValidator.fieldRules = null;
        fieldValidator.errors = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the picked photo when the screen comes back to the front, for example after the
        // chooser closes.
        if (photoFile != null) {
            Picasso.get()
                    .load(photoFile)
                    .noFade()
                    .fit()
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .into(accountIcon);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saving the driver here lets onCreate restore it from the state bundle instead of
        // finishing when the activity is recreated.
        state.putSerializable("signed_in_driver", signedInDriver);
        super.onSaveInstanceState(state);
    }

    /**
     * Switches between the form and the progress view: true hides the scroll view and shows the
     * progress title and bar, false does the opposite.
     */
    public final void showProgress(boolean show) {
        inputScrollView.setVisibility(show ? View.GONE : View.VISIBLE);

        progressBarTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
