/*
 * Collects sign-up details, validates them, and submits an account creation request through the
 * operation service, returning to the login screen on success. onCreate binds the service,
 * inflates the layout, binds views and listeners, then sets up the two spinners, the password
 * strength meter, the help button and the terms checkbox that gates the create button. On a create
 * click, checkForm stops at the first bad field and shows a warning dialog. Otherwise a waiting
 * popup is shown and the account built from the form is sent; the listener reports the outcome
 * with a toast and hides the popup. The returned operation is kept so it can be cancelled on
 * destroy or up navigation.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Account;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountType;
import com.ixlalor.mobile.android.sharebox.model.bean.Industry;
import com.ixlalor.mobile.android.sharebox.model.utils.PasswordComplexityCalculator;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.ui.ComplexityView;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.ext.AutoEffectButton;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateAccountActivity extends BaseShareboxActivity {

    /**
     * Kept as a field so the item-selected listener can map a position back to its AccountType.
     */
    private ArrayAdapter<AccountType> spinnerAccountTypeAdapter;

    /**
     * Obtained in bindServices and used to start the create request and to cancel it in onDestroy
     * and on up navigation.
     */
    private OperationService operationService;

    private Spinner spinnerAccountType;
    private Spinner spinnerIndustry;
    private EditText editTextFirstName;
    private EditText editTextLastName;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private EditText editTextConfirmPassword;
    private EditText editTextCompany;
    private ComplexityView complexityView;
    private Button buttonCreate;
    private CheckBox checkBoxCGU;
    private TextView textViewCGU;
    private LinearLayout linearLayoutProfessional;
    private ScrollView scrollView;
    private AutoEffectButton buttonPasswordHelp;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindViews must run after setContentView so findView can see the inflated views, and
        // every later step relies on those bound views. initTocCheckbox runs last and sets the
        // create button's first enabled state.
        bindServices();
        setContentView(R.layout.activity_create_account2);
        bindViews();
        bindListeners();
        initializeActionBar();
        initSpinnerAccountType();
        initSpinnerIndustry();
        initComplexityView();
        initPhonePasswordHelp();
        initTocCheckbox();

    }



    private void bindListeners() {
        textViewCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextViewCGUClick();
            }
        });
        // The button is looked up again by id rather than through the buttonCreate field; both
        // refer to R.id.buttonCreate.
        findViewById( R.id.buttonCreate).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onButtonCreateClick();
            }
        });
    }

    private void bindViews() {
        spinnerAccountType = findView(R.id.spinnerAccountType);
        spinnerIndustry = findView(R.id.spinnerIndustry);
        editTextFirstName = findView(R.id.editTextFirstName);
        editTextLastName = findView(R.id.editTextLastName);
        editTextEmail = findView(R.id.editTextEmail);
        editTextPassword = findView(R.id.editTextPassword);
        editTextConfirmPassword = findView(R.id.editTextConfirmPassword);
        linearLayoutProfessional = findView(R.id.linearLayoutProfessional);
        editTextCompany = findView(R.id.editTextCompany);
        complexityView = findView(R.id.complexityView);
        buttonCreate = findView(R.id.buttonCreate);
        checkBoxCGU = findView(R.id.checkBoxCGU);
        textViewCGU = findView(R.id.textViewCGU);
        scrollView = findView(com.ixlalor.picsbox.R.id.scrollView);
        buttonPasswordHelp = findView(R.id.buttonPasswordHelp);
    }

    private void bindServices() {
        operationService = getShareBoxApplication().getOperationService();
    }

    private void initTocCheckbox() {
        // The create button is only enabled once the CGU checkbox is checked
        buttonCreate.setEnabled(checkBoxCGU.isChecked());

        // Each click re-reads the checkbox, so the button follows the box in both directions:
        // checked enables it, unchecked disables it again.
        checkBoxCGU.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonCreate.setEnabled(checkBoxCGU.isChecked());
            }
        });
    }

    private void initPhonePasswordHelp() {
        buttonPasswordHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The help text is shown in a dialog fragment added through the support fragment
                // manager under a fixed tag.
                final BasicDialogFragment dialogFragment = BasicDialogFragment.help(getString(R.string.PASSWORD_HELP));
                dialogFragment.show(getSupportFragmentManager(), "cryptokey_help");
            }
        });
    }

  
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the request started by onButtonCreateClick when the activity is destroyed. If no
        // request was ever started, the field is still null and null is what gets passed.
        operationService.cancelOperation(createAccountOperation);
    }

    private void initComplexityView() {
        // The meter watches the password field, and the calculator produces the value that
        // checkForm later reads through getComplexity.
        complexityView.bindEditText(editTextPassword);
        complexityView.setComplexityCalculator(new PasswordComplexityCalculator());
    }

    private void initializeActionBar() {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

        case android.R.id.home:
            // The pending request is cancelled before leaving for the login screen, as in
            // onDestroy.
            operationService.cancelOperation(createAccountOperation);
            NavUtils.navigateUpTo(this, ShareBoxApplication.loginActivityIntent(this));
            return true;
        default:
            return false;
        }
    }

    /**
     * Null until a valid form has been submitted. Each later submit replaces the reference, so
     * cancellation reaches only the most recent request.
     */
    private Operation createAccountOperation;

    void onTextViewCGUClick() {
        startActivity(new Intent(this, CGUActivity.class));
    }

    void onButtonCreateClick() {
        // When checkForm fails it has already shown its own warning, so nothing is sent and no
        // waiting popup appears.
        if (checkForm()) {
            // The popup stays up until operationTerminated hides it; that is the only place in
            // this class where it is hidden.
            PopupUtils.waiting(this, R.string.CREATING_ACCOUNT);

            createAccountOperation = operationService.createAccount(buildAccountFromView(),
                    new BaseOperationResultListener<String>() {
                        @Override
                        public void operationFinished(final Operation operation, final String result) {
                            super.operationFinished(operation, result);

                            // On success the user is told the account must be validated and is
                            // sent up to the login screen built by loginActivityIntent.
                            PopupUtils.showToast(CreateAccountActivity.this, R.string.ACCOUNT_MUST_BE_VALIDATED);

                            NavUtils.navigateUpTo(CreateAccountActivity.this,
                                    ShareBoxApplication.loginActivityIntent(CreateAccountActivity.this));
                        }

                        @Override
                        public void operationFailedDetailed(final Operation operation, final OperationException e,
                                final ErrorCodeUtils.ErrorCode code) {
                            super.operationFailedDetailed(operation, e, code);

                            // An email already in use gets a specific message formatted with the
                            // app name. Every other error code falls back to a generic failure
                            // toast.
                            if (code == ErrorCodeUtils.ErrorCode.EMAIL_ALREADY_USED) {
                                PopupUtils.showToast(CreateAccountActivity.this, getString(R.string.EMAIL_ALREADY_USED,
                                        getString(R.string.APP_NAME)));
                            } else {
                                PopupUtils.showToast(CreateAccountActivity.this, R.string.MSG_CREATE_ACCOUNT_FAILED);
                            }
                        }

                        @Override
                        public void operationTerminated(final Operation operation) {
                            PopupUtils.hideWaiting(CreateAccountActivity.this);
                        }
                    });

        }
    }

    /**
     * Company and industry are set only for PROFESSIONAL, so a private account carries no text typed
     * into the hidden company field.
     */
    private Account buildAccountFromView() {
        final Account account = new Account();

        // The four common fields are copied whatever the account type; the password confirmation
        // is not sent, only checked in checkForm.
        account.email = UIUtils.getText(editTextEmail);
        account.firstName = UIUtils.getText(editTextFirstName);
        account.lastName = UIUtils.getText(editTextLastName);
        account.password = UIUtils.getText(editTextPassword);

        // The selected spinner item is cast directly; the spinner only holds PRIVATE and
        // PROFESSIONAL.
        account.accountType = (AccountType) spinnerAccountType.getSelectedItem();
        if (account.accountType == AccountType.PROFESSIONAL) {
            account.company = UIUtils.getText(editTextCompany);
            account.industry = (Industry) spinnerIndustry.getSelectedItem();
        }

        return account;
    }

    /**
     * Checks run in a fixed order: last name, first name, email format, password, confirmation,
     * equality, strength, then the professional fields. Only the first failure is reported, as one
     * warning dialog tagged error_form, and the method returns false. For example, with an empty
     * last name and a bad email, only the last name warning appears. Returns true only when every
     * check passes.
     */
    private boolean checkForm() {

        if (UIUtils.isEmpty(editTextLastName)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_LASTNAME_EMPTY)).show(getSupportFragmentManager(),
                    "error_form");
            return false;
        }
        if (UIUtils.isEmpty(editTextFirstName)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_FIRSTNAME_EMPTY)).show(getSupportFragmentManager(),
                    "error_form");
            return false;
        }
        if (!UIUtils.isValidEmail(editTextEmail)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_EMAIL_NOTVALID)).show(getSupportFragmentManager(),
                    "error_form");
            return false;
        }
        if (UIUtils.isEmpty(editTextPassword)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_PASSWORD_EMPTY)).show(getSupportFragmentManager(),
                    "error_form");
            return false;
        }
        if (UIUtils.isEmpty(editTextConfirmPassword)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_PASSWORD_CONFIRMATION_EMPTY)).show(
                    getSupportFragmentManager(), "error_form");
            return false;
        }
        if (!UIUtils.areEquals(editTextPassword, editTextConfirmPassword)) {
            BasicDialogFragment.warning(getString(R.string.ERROR_PASSWORDS_ARE_NOT_EQUALS)).show(
                    getSupportFragmentManager(), "error_form");
            return false;
        }
        // A complexity of LOW_COMPLEXITY or lower is rejected; any higher value passes this check.
        if (complexityView.getComplexity() <= ComplexityView.LOW_COMPLEXITY) {
            BasicDialogFragment.warning(getString(R.string.ERROR_PASSWORD_LOW)).show(getSupportFragmentManager(),
                    "error_form");
            return false;
        }

        // Company and industry are required only for a professional account; a private account
        // skips both checks even if the hidden fields hold text.
        final AccountType selectedAccountType = (AccountType) spinnerAccountType.getSelectedItem();
        if (selectedAccountType != null && selectedAccountType == AccountType.PROFESSIONAL) {
            if (UIUtils.isEmpty(editTextCompany)) {
                BasicDialogFragment.warning(getString(R.string.ERROR_COMPANY_EMPTY)).show(getSupportFragmentManager(),
                        "error_form");
                return false;
            }
            // Industry.NULL is shown as a blank row by the industry adapter, so picking it counts
            // the same as no selection.
            if (spinnerIndustry.getSelectedItem() == null
                    || (Industry) spinnerIndustry.getSelectedItem() == Industry.NULL) {
                BasicDialogFragment.warning(getString(R.string.ERROR_INDUSTRY_NOT_SELECTED)).show(
                        getSupportFragmentManager(), "error_form");
                return false;
            }
        }

        return true;
    }

    /**
     * The list holds exactly two types in a fixed order, with PRIVATE at position 0 and
     * PROFESSIONAL at position 1.
     */
    private void initSpinnerAccountType() {
        final List<AccountType> accountTypes = new ArrayList<AccountType>();
        accountTypes.add(AccountType.PRIVATE);
        accountTypes.add(AccountType.PROFESSIONAL);

        // Both getView and getDropDownView are overridden, so the closed spinner and its dropdown
        // rows both show the localized label instead of the text the base adapter puts there.
        spinnerAccountTypeAdapter = new ArrayAdapter<AccountType>(this, R.layout.view_spinner_textview, accountTypes) {
            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getDropDownView(position, convertView, parent);
                translate(position, view);
                return view;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                translate(position, view);
                return view;
            }

            private void translate(final int position, final View view) {
                // The base adapter has already built or recycled the row; translate only
                // overwrites the text of its R.id.text view.
                final TextView textView = (TextView) view.findViewById(R.id.text);
                // The position indexes the same list that backs the adapter, so the label always
                // matches the item at that row.
                switch (accountTypes.get(position)) {
                case PRIVATE:
                    textView.setText(R.string.PRIVATE);
                    break;
                case PROFESSIONAL:
                    textView.setText(R.string.PROFESSIONAL);
                    break;
                }
            }
        };
        spinnerAccountType.setAdapter(spinnerAccountTypeAdapter);

        spinnerAccountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // PRIVATE hides the company and industry section with GONE, so it takes no space;
                // PROFESSIONAL shows it again. Values typed before hiding stay in the fields.
                final AccountType selectedAccount = spinnerAccountTypeAdapter.getItem(position);
                switch (selectedAccount) {
                case PRIVATE:
                    linearLayoutProfessional.setVisibility(View.GONE);
                    break;

                case PROFESSIONAL:
                    linearLayoutProfessional.setVisibility(View.VISIBLE);
                    break;
                }
            }

            // With no selection, the section's visibility is left as it was.
            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

    }

    private void initSpinnerIndustry() {
        // Every Industry constant is offered in declaration order, including NULL.
        final List<Industry> industries = Arrays.asList(Industry.values());
        final ArrayAdapter<Industry> industryAdapter = new ArrayAdapter<Industry>(this,
                R.layout.view_spinner_textview, industries) {
            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getDropDownView(position, convertView, parent);
                translate(position, view);
                return view;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                translate(position, view);
                return view;
            }

            private void translate(final int position, final View view) {
                final TextView textView = (TextView) view.findViewById(R.id.text);
                // Each constant maps to its own string resource, and the switch has a case for
                // every value named here.
                switch (industries.get(position)) {
                case ARTS:
                    textView.setText(R.string.IND_ARTS);
                    break;

                case COMMUNICATION:
                    textView.setText(R.string.IND_COMMUNICATION);
                    break;

                case CRAFTS:
                    textView.setText(R.string.IND_CRAFTS);
                    break;

                case ENERGY:
                    textView.setText(R.string.IND_ENERGY);
                    break;

                case FOOD:
                    textView.setText(R.string.IND_FOOD);
                    break;

                case HEALTHCARE:
                    textView.setText(R.string.IND_HEALTHCARE);
                    break;

                case INDUSTRY:
                    textView.setText(R.string.IND_INDUSTRY);
                    break;

                case JOB_TRAINING:
                    textView.setText(R.string.IND_JOB_TRAINING);
                    break;

                case OTHER:
                    textView.setText(R.string.IND_OTHER);
                    break;

                case SALES:
                    textView.setText(R.string.IND_SALES);
                    break;

                case SERVICES_COMPANY:
                    textView.setText(R.string.IND_SERVICES_COMPANY);
                    break;

                case SERVICES_PERSONNAL:
                    textView.setText(R.string.IND_SERVICES_PERSONNAL);
                    break;

                case TOURISM:
                    textView.setText(R.string.IND_TOURISM);
                    break;

                case NULL:
                    // NULL gets an empty label, giving a blank row that checkForm rejects for
                    // professional accounts.
                    textView.setText("");
                    break;
                }
            }
        };
        spinnerIndustry.setAdapter(industryAdapter);
    }

}
