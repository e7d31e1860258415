/*
 * Lets the user pick a country calling code from a list read from the asset "phone_code.json" and
 * returns the pick as "name" and "code" extras. onCreate wires the buttons, then initList loads
 * every country into listAll in sorted order, copies it into listItems and binds the adapter to
 * it. The search box feeds the adapter's filter, which scans listAll by name prefix and replaces
 * what the adapter shows. A ViewAnimator switches between child 0, the title bar, and child 1, the
 * search bar.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.R;
import tv.ip.my.util.Logger;

public class MyCountryListActivity extends Activity
{
    private static final String TAG = "MyCountryListActivity";

    private ListView listView;
    private ImageButton btnOpenSearch, btnCloseSearch, btnBack, btnClearSearch;
    private EditText editText;
    private CountryAdapter adapter;
    private ViewAnimator mViewAnimator;

    /**
     * listItems backs the adapter and is what filtering rewrites; listAll keeps every loaded
     * country in sorted order and filtering only reads it.
     */
    private ArrayList<Country> listItems;
    private ArrayList<Country> listAll;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);

        listView = findViewById(R.id.listView);

        mViewAnimator = findViewById(R.id.view_animator);
        btnBack = findViewById(R.id.btn_back);

        btnOpenSearch = findViewById(R.id.btn_open_search);
        btnCloseSearch = findViewById(R.id.btn_close_search);
        btnClearSearch = findViewById(R.id.btn_clear_search);

        btnOpenSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Child 1 is the search bar; focus and the keyboard move to the input so typing
                // can start immediately.
                mViewAnimator.setDisplayedChild(1);

                editText.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        btnCloseSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewAnimator.setDisplayedChild(0);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        btnClearSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires onTextChanged with "", and since every name starts with
                // "" the whole list comes back.
                editText.setText("");
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                returnWithCountry(null);
            }
        });

        // The list and adapter are built before the text watcher is attached, so the adapter
        // exists by the first keystroke.
        initList();

        editText = findViewById(R.id.search_input);
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                MyCountryListActivity.this.adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    public void initList()
    {
        loadCountryCodes();

        adapter = new CountryAdapter(this, listItems);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Country country = adapter.getItem(position);

                returnWithCountry(country);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        returnWithCountry(null);
    }

    /**
     * A chosen country returns its name and numeric code; a null choice returns "" and 0. Both
     * paths report RESULT_OK, so only the extras differ.
     */
    private void returnWithCountry(Country country)
    {
        Intent returnIntent = new Intent();

        if (country != null)
        {
            returnIntent.putExtra("name", country.name);
            returnIntent.putExtra("code", country.countryCode);

            setResult(Activity.RESULT_OK, returnIntent);
        }
        else
        {
            returnIntent.putExtra("name", "");
            returnIntent.putExtra("code", 0);

            setResult(Activity.RESULT_OK, returnIntent);
        }

        finish();
    }


    /**
     * Holds the display name and the numeric calling code read from the entry's "e164" field.
     */
    private class Country
    {
        public String name;
        public int countryCode;

        public Country(String name, int countryCode)
        {
            this.name = name;
            this.countryCode = countryCode;

        }
    }


    private void loadCountryCodes()
    {
        listItems = new ArrayList<>();
        listAll = new ArrayList<>();

        String json;

        // If the asset cannot be read, both lists stay empty and the screen shows no
        // countries. The stream is closed either way.
        try (InputStream is = getAssets().open("phone_code.json"))
        {
            // The whole asset is read with a single call into a buffer sized by available(), then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);

            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return;
        }

        try
        {
            JSONArray countries = new JSONArray(json);

            Locale locale = Locale.getDefault();
            // Only Portuguese uses the "name_pt" field; every other language reads "name_en", so a
            // device set to "es" gets the English names.
            String key = locale.getLanguage();

            if (!key.equalsIgnoreCase("pt"))
            {
                key = "en";
            }

            // A missing field or malformed entry throws JSONException and jumps to the catch,
            // skipping both the sort and the copy into listItems, so the screen shows no
            // countries.
            for (int i = 0; i < countries.length(); i++)
            {
                JSONObject entry = countries.getJSONObject(i);

                Country country = new Country(entry.getString("name_" + key), entry.getInt("e164"));

                listAll.add(country);
            }

            sortCountryList();

            listItems.addAll(listAll);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void sortCountryList()
    {
        // NFD splits accented letters into a base letter plus combining marks before the lowercase
        // compare. "Áustria" becomes "a" plus a mark, so it sorts among the A names; compared raw,
        // 'á' ranks above 'z' and it would land after every unaccented name.
        Collections.sort(listAll, new Comparator<Country>()
        {
            @Override
            public int compare(Country lhs, Country rhs)
            {
                try
                {
                    String normalizedLhs = Normalizer.normalize(lhs.name, Normalizer.Form.NFD);

                    String normalizedRhs = Normalizer.normalize(rhs.name, Normalizer.Form.NFD);

                    return normalizedLhs.toLowerCase()
                                        .compareTo(normalizedRhs.toLowerCase());
                }
                catch (Exception e)
                {
                    // On any exception the compare falls back to plain lowercase names, so sorting
                    // still completes.
                    Logger.logException(e);

                    return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
                }
            }
        });
    }

    private class CountryAdapter extends ArrayAdapter<Country> implements Filterable
    {
        public CountryAdapter(Context context, ArrayList<Country> countries)
        {
            // The resource id is 0 because getView inflates its own row layout and never uses the
            // adapter's default.
            super(context, 0, countries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Country country = getItem(position);

            // Rows are recycled: a row layout is inflated only when the list has none to reuse.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_list_row, parent, false);
            }

            TextView txtName= convertView.findViewById(R.id.txt_name);
            TextView txtCode = convertView.findViewById(R.id.txt_code);

            txtName.setText(country.name);
            txtCode.setText(String.valueOf(country.countryCode));

            return convertView;
        }

        @Override
        public Filter getFilter()
        {
            return myFilter;
        }

        /**
         * performFiltering runs on a worker thread and keeps countries whose lowercase name starts
         * with the lowercase query; "bra" keeps "Brasil" but not "Cabo Verde". A null query or
         * missing listAll returns the whole listAll.
         */
        Filter myFilter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                Log.d(TAG, "performFiltering: " + constraint);

                FilterResults filterResults = new FilterResults();

                ArrayList<Country> tempList = new ArrayList<>();

                Log.d(TAG, "performFiltering: listItems.size(): " + listItems.size());

                if (constraint != null && listAll != null)
                {
                    int length = listAll.size();
                    int i = 0;

                    while(i < length)
                    {
                        Country item = listAll.get(i);

                        if(item.name.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                        {
                            tempList.add(item);
                        }

                        i++;
                    }

                    filterResults.values = tempList;
                    filterResults.count = tempList.size();

                    Log.d(TAG, "performFiltering: filterResults.count 1: " + filterResults.count);
                }
                else
                {
                    filterResults.values = listAll;
                    filterResults.count = listAll.size();

                    Log.d(TAG, "performFiltering: filterResults.count 2: " + filterResults.count);
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // publishResults runs on the UI thread and swaps the adapter's contents for the
                // filtered list in two steps, clear and then addAll.
                adapter.clear();
                adapter.addAll((ArrayList<Country>) results.values);

                Log.d(TAG, "performFiltering: results.values.count 2: " + ((ArrayList<Country>) results.values).size());
            }

        };
    }
}
