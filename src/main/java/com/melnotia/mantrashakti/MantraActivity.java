/*
 * Lists the mantras of one category as vertical cards and opens PlayActivity for the tapped one.
 * The category arrives as the Parcelable extra mantraType, is read in getTitleText and is kept in
 * selectedCategory. onCreate builds one card per mantra from it before attaching the adapter. The
 * menu leads to recording, the store and settings, and for non-premium users the ad banner follows
 * the activity's resume and pause.
 */
package com.melnotia.mantrashakti;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;

import app.core.AdManager;
import app.core.AppUtils;

import com.mikepenz.iconics.IconicsDrawable;

import adapter.MantraAdapter;

import base.BaseActivity;

import model.Card;
import model.Mantra;
import model.MantraType;

import java.util.ArrayList;

public class MantraActivity extends BaseActivity {
    /**
     * One card per mantra in category order. The click handler maps an adapter position straight
     * to an index here.
     */
    ArrayList<Card> cards = new ArrayList<>();

    MantraAdapter mantraAdapter;
    MantraType selectedCategory;

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.cardList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, linearLayoutManager.getOrientation()));
        // Each card stores its Mantra as its object. That object is cast back and passed to
        // PlayActivity under the key mantra, the key PlayActivity.getTitleText reads.
        mantraAdapter = new MantraAdapter(activity, cards);
        mantraAdapter.setOnMantraClickListener(new MantraAdapter.MantraItemClickListener() {
            @Override
            public void onMantraClick(int position) {
                Intent intent = new Intent(activity, PlayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mantra", (Mantra) cards.get(position).getObject());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(mantraAdapter);
    }

    @Override
    protected boolean shouldShowBanner() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // selectedCategory is assigned only in getTitleText. That must have run during
        // super.onCreate, or this loop throws NullPointerException.
        for (Mantra mantra : selectedCategory.getMantras()) {
            // The card gets the mantra name, its text line and its slug, and the Mantra object is
            // kept on it for the click handler.
            Card card = new Card(mantra.getName(), mantra.getText().getLine(), null, mantra.getSlug());
            card.setObject(mantra);
            cards.add(card);
        }


        setupRecyclerView();
    }

    /**
     * Ids 1 to 3 are the Record, Store and Settings items added in onPrepareOptionsMenu, and every
     * id still goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            Intent intent = new Intent(activity, RecordActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        Intent intent;
        if (item.getItemId() == 2) {
            intent = new Intent(activity, StoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == 3) {
            intent = new Intent(activity, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionResult(int requestCode) {
    }

    /**
     * Non-premium users lose the banner here and get it back in onResume.
     */
    @Override
    protected void onPause() {
        if (!AppUtils.isPremium(activity)) {
            AdManager.getInstance().destroyBanner(findViewById(R.id.adView));
        }
        super.onPause();
    }

    /**
     * Cleared first so repeated preparation doesn't stack items. Record stays in the overflow,
     * while Store and Settings always show as white icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1, 0, R.string.record);

        MenuItem storeItem = menu.add(0, 2, 1, R.string.store);
        storeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        storeItem.setIcon(
                new IconicsDrawable(activity)
                        .icon(FontAwesome.Icon.faw_shopping_cart)
                        .color(Color.WHITE).actionBar());

        MenuItem settingsItem = menu.add(0, 3, 2, R.string.action_settings);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settingsItem.setIcon(
                new IconicsDrawable(activity)
                        .icon(FontAwesome.Icon.faw_cog)
                        .color(Color.WHITE).actionBar());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!AppUtils.isPremium(activity)) {
            AdManager.getInstance().showBanner(findViewById(R.id.adView));
        }

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_mantra;
    }

    /**
     * Throws NullPointerException when the intent lacks a mantraType extra. HomeActivity supplies
     * this extra for every group except om.
     */
    @Override
    protected String getTitleText() {
        selectedCategory = getIntent().getParcelableExtra("mantraType");
        return selectedCategory.getName();
    }

    @Override
    protected boolean showsBackButton() {
        return false;
    }
}
