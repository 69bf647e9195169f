/*
 * Payment step where the user types an amount, which is checked with the server before the flow
 * moves on. The fragment is on the BusProvider bus from onCreate until onDestroy, and it asks for
 * page changes by posting ModelBus objects. initView runs in onCreateView, and setTextToView and
 * setEventToView run in onActivityCreated, so the view fields are set before either uses them.
 * Earlier steps leave the currency and maximum amount in strings saved through AllCommand. Here
 * the accepted amount is saved under SHARE_MONEY_PAY, or cleared on back.
 */
package sc.yoahpo.pay;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.manager.DoubleFormatTextWatcher;
import sc.yoahpo.model.KeyLang;

public class EnterYodFragment extends Fragment implements View.OnClickListener {

	// UI Widget Establishments
	private Dialog mDialog;
	private TextView tvNextEnterYod, tvShowSelCur, tvBackEnterYod,
			tvTitleEnterYod, tvTxtShowSelCur;
	private EditText edEnterYod;
	private LinearLayout lnAreaBackEnterYod;

	// Language keys
	private KeyLang keyLang;

	// Object Class
	private AllCommand allCommand;

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public static EnterYodFragment newInstance() {
		// No arguments Bundle is set. Every input is read from saved strings when it is needed.
		EnterYodFragment enterYodFragment = new EnterYodFragment();
		return enterYodFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy keeps the fragment on the bus for its
		// whole lifetime, not just while its view exists.
		BusProvider.getInstance().register(this);

		allCommand = new AllCommand();
		keyLang = new KeyLang();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_enter_yod, container,
				false);
		// Must run here, because onActivityCreated's setTextToView and setEventToView read the
		// fields it assigns.
		initView(mView);

		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTextToView();
		setEventToView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onClick(View v) {
		if (v == lnAreaBackEnterYod) {
			// Clears the saved amount before asking for step 2, so an amount from an earlier
			// attempt is not kept.
			allCommand.saveStringShare(getActivity(), Utils.SHARE_MONEY_PAY, "");

			ModelBus m = new ModelBus();
			m.setPage(Utils.KEY_PAY_STEP_2);
			m.setMsg(Utils.NAME_PAY_STEP_2);
			// Navigation is left to bus subscribers, which get page KEY_PAY_STEP_2 and its name.
			BusProvider.getInstance().post(m);

		} else if (v == tvNextEnterYod) {
			allCommand.hideKeyboard(getActivity());
			// The typed text may carry formatting. replaceFormatData strips it before the amount
			// is parsed in the test below.
			String money = edEnterYod.getText().toString().trim();
			// Only amounts above zero reach the server check. Empty or zero shows the message.
			if (money.length() > 0 && Double
						.parseDouble(allCommand.replaceFormatData(money.trim())) > 0) {
				loadEnterYod();
			} else {
				// For example, "" or "0.00" ends here, with the language-specific alert text.
				allCommand.dialogError(
						getActivity(),
						allCommand
								.getLangFromJson(keyLang.getAlertEnterYod()));
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	/*********
	 * Load Set text to view
	 ************/
	private void setTextToView() {
		// LANG
		String currency_select = allCommand.getLangFromJson(keyLang
				.getCurrencyToSelect()) + " :";
		tvBackEnterYod
				.setText(allCommand.getLangFromJson(keyLang.getBack()));
		tvTitleEnterYod.setText(allCommand.getLangFromJson(keyLang.getEnterYod()));
		tvTxtShowSelCur.setText(currency_select);
		tvNextEnterYod
				.setText(allCommand.getLangFromJson(keyLang.getNext()));
		/******************/
		edEnterYod.setText("");
		// The text was just cleared, so this puts the cursor at position 0.
		edEnterYod.setSelection(edEnterYod.getText().toString().trim().length());

		String hint = allCommand.getLangFromJson(keyLang
				.getHintInputYod());
		edEnterYod.setHint(hint);

	}

	/*********
	 * Load Set Event to view
	 ************/
	private void setEventToView() {
		tvNextEnterYod.setOnClickListener(this);
		lnAreaBackEnterYod.setOnClickListener(this);
		String sel_Currency = allCommand.getStringShare(getActivity(),
				Utils.SHARE_CURRENCY_PAY, "");
		// Shows the currency chosen on an earlier step, upper-cased. It is empty when none was
		// saved.
		tvShowSelCur.setText(sel_Currency.toUpperCase());

		String mMaxMoney = allCommand.getStringShare(getActivity(),
				Utils.SHARE_MONEY_MAX_PAY, "");
		// The watcher gets the saved maximum amount, or "0.00" when none is saved.
		edEnterYod.addTextChangedListener(new DoubleFormatTextWatcher(
				edEnterYod, mMaxMoney.trim().length() > 0 ? mMaxMoney
						: "0.00"));
	}

	/*********
	 * Check money
	 ************/
	private void loadEnterYod() {
		// Without a connection the method returns without showing a dialog or message.
		if (allCommand.isConnectingToInternet()) {
			new AsyncTask<String, Void, String>() {

				// These field initializers run on the UI thread while the task is being built. The
				// saved values and the entered amount are therefore captured before doInBackground
				// starts, and it reads only these copies.
				String urlServer = allCommand.getStringShare(getActivity(),
						Utils.SHARE_SAVE_URL, "");
				String myQrCode = allCommand.getDataFromJson(getActivity(),
						"m_qrcode");
				String currency = allCommand.getStringShare(getActivity(),
						Utils.SHARE_CURRENCY_PAY, "");
				String money = allCommand.replaceFormatData(edEnterYod
						.getText().toString().trim());
				String lang = allCommand.getStringShare(getActivity(),
						Utils.SHARE_KEY_LANG, Utils.LANG_DEFAULT);
				String mid = allCommand.getMIDIsMD5();
				String token = allCommand.getUserIsMD5();
				String code = allCommand.getPassIsMD5();
				String qrcode = allCommand.getQRCodeIsMD5();

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Disabling Next while the dialog shows keeps another tap from sending a
					// second request.
					tvNextEnterYod.setEnabled(false);
					mDialog.show();
				}

				@Override
				protected String doInBackground(String... params) {

					// If building or sending the request throws, this empty result goes to
					// onPostExecute.
					String result = "";
					try {

						RequestBody formBody = new FormEncodingBuilder()
								.add("txt_code", myQrCode)
								.add("txt_money", money)
								.add("txt_currency", currency)
								.add("mid", mid)
								.add("token", token)
								.add("code", code)
								.add("name", qrcode)
								.add("lang", lang)
								.build();
						
						onShowLogCat("Data Url", "txt_code = " + myQrCode + "\n"
								+ "txt_money = " + money + "\n"
								+ "txt_currency = " + currency + "\n"
								+ "mid = " + mid + "\n"
								+ "token = " + token + "\n"
								+ "code = " + code + "\n"
								+ "name = " + qrcode + "\n"
								+ "lang = " + lang);

						// POSTs the form to the saved server address followed by
						// "check_money.php".
						result = allCommand.POST_OK_HTTP_SendData(urlServer
								+ "check_money.php", formBody);

					} catch (Exception e) {
						onShowLogCat("***Err***", "get EnterYod From Server "
								+ e.getMessage());
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// The screen was rotated or closed while the request ran: its views and dialog are gone.
					if (!isAdded()) return;

					try {
						onShowLogCat("data EnterYod", result);
						// The button and dialog are restored before parsing, so a parse failure
						// still leaves the screen usable.
						tvNextEnterYod.setEnabled(true);
						mDialog.dismiss();
						mDialog.cancel();
						JSONObject mJsonObject = new JSONObject(
								allCommand.coverStringFromServerObject(result));
						// status "1" accepts the amount, "2" shows the server's "massage" text,
						// and "9" hands "data" to onCheckMainece. Any other status does nothing
						// beyond closing the dialog.
						if (mJsonObject.getString("status")
								.trim()
								.equals("1")) {

							// Saves the unformatted amount captured when the task was built, not
							// the current field text.
							allCommand.saveStringShare(getActivity(),
									Utils.SHARE_MONEY_PAY, money);

							ModelBus m = new ModelBus();
							m.setPage(Utils.KEY_PAY_STEP_6);
							m.setMsg(Utils.NAME_PAY_STEP_6);
							BusProvider.getInstance().post(m);

						} else if (mJsonObject.getString("status")
								.trim()
								.equals("2")) {

							allCommand.dialogError(getActivity(), mJsonObject
									.getString("massage")
									.trim());
						} else if (mJsonObject
								.getString("status")
								.trim().equals("9")) {

							mDialog.dismiss();
							mDialog.cancel();
							// A missing or JSON-null "data" value is passed on as an empty string.
							allCommand.onCheckMainece(
									getActivity(),
									mJsonObject.isNull("data") ? ""
											: mJsonObject
													.getString("data")
													.trim());
						}
					} catch (Exception e) {
						onShowLogCat("***Err***", "set EnterYod From Server "
								+ e.getMessage());
						// This also covers an empty result from doInBackground whenever it fails
						// to parse as JSON.
						allCommand
								.dialogError(
										getActivity(),
										allCommand
												.getLangFromJson(keyLang
														.getErrorPleaseTryAgain()));
					}

				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/********* Load all Init parm ***************/
	private void initView(View mV) {
		// The loading dialog is created again each time the view is created, from the current
		// activity.
		mDialog = allCommand.dialogLoading(getActivity());
		tvNextEnterYod = (TextView) mV.findViewById(R.id.tvNextEnterYod);
		tvShowSelCur = (TextView) mV.findViewById(R.id.tvShowSelCur);
		edEnterYod = (EditText) mV.findViewById(R.id.edEnterYod);
		tvBackEnterYod = (TextView) mV.findViewById(R.id.tvBackEnterYod);
		lnAreaBackEnterYod = (LinearLayout) mV
				.findViewById(R.id.lnAreaBackEnterYod);
		tvTitleEnterYod = (TextView) mV.findViewById(R.id.tvTitleEnterYod);
		tvTxtShowSelCur = (TextView) mV.findViewById(R.id.tvTxtShowSelCur);

	}

	/********* Show log cat ***************/
	public void onShowLogCat(String mTag, String mMsg) {
	}

}
