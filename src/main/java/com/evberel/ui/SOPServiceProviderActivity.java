package com.evberel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.handler.FileHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPCustomer;
import com.evberel.webservice.result.LoadMappingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose the service provider (customer of the bundled mapping) that sign-on-phone
 * online signs for, and opens {@link SOPOnlineActivity} with it. A saved provider is used at once
 * unless the settings ask for the provider at every start. When the online screen sets
 * {@link #sReset} and ends with RESULT_OK, the settings are reset and the choice starts over.
 */
public class SOPServiceProviderActivity extends AppCompatActivity
{
	private static final int REQUESTCODE_ONLINE = 1;

	public static boolean sReset = false;

	private LoadMappingResult mMapping;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// the web viewer asked to close the application
		if (SOPeSAWActivity.sCloseApplication)
		{
			SOPeSAWActivity.sCloseApplication = false;
			finish();
			return;
		}

		setTitle(R.string.signonphone_pref_title_service_provider);

		mMapping = FileHandler.loadSignOnPhoneOfflineMappingFromResources();
		final List<SOPCustomer> customers = mMapping != null && mMapping.mCustomers != null ? mMapping.mCustomers : new ArrayList<>();

		List<String> names = new ArrayList<>();
		for (SOPCustomer customer : customers)
		{
			names.add(customer.mCustomerName);
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener((parent, view, position, id) -> openOnline(customers.get(position)));
		setContentView(listView);

		boolean askAtStart = AppContext.mPreferences.getBoolean(
				getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start),
				getResources().getBoolean(R.bool.pref_default_signonphone_ask_for_service_provider_at_start));
		if (savedInstanceState == null && !askAtStart && SOPFileHandler.getCustomerFromFile() != null)
		{
			openOnline(null);
		}
	}

	/**
	 * @param customer the chosen provider, or null for the saved one
	 */
	private void openOnline(SOPCustomer customer)
	{
		if (customer != null)
		{
			FileHandler.saveSignOnPhoneMappingFileToDisc(mMapping);
			SOPFileHandler.saveCustomerToFile(customer);
		}

		Intent intent = new Intent(this, SOPOnlineActivity.class);
		if (getIntent().getExtras() != null)
		{
			intent.putExtras(getIntent().getExtras());
		}
		startActivityForResult(intent, REQUESTCODE_ONLINE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != REQUESTCODE_ONLINE)
		{
			return;
		}

		if (resultCode == RESULT_OK && sReset)
		{
			sReset = false;
			SOPSettingsActivity.resetToDefaultSettings();
			SOPFileHandler.removeCustomFile();
		}
		else
		{
			finish();
		}
	}
}
