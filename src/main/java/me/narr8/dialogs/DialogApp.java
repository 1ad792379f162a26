/*
 * Full-screen dialog that pages through a list of partner apps in a gallery, opening at the given
 * position. Every app view's buttons route through onAppViewClick. Close dismisses the dialog. Get
 * opens the app through its scheme when it is installed and through its url otherwise. Preview
 * opens a DialogMedia with the app's screenshots. While the dialog is shown, a config-change
 * callback is registered with the supplied register, which nudges the gallery; onStop removes it.
 */
package me.narr8.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;

import java.util.ArrayList;

import me.narr8.adapters.AppsGalleryAdapter;
import me.narr8.android.catalog.CatalogUtils;
import me.narr8.android.dev.R;
import me.narr8.extended.classes.ExActivity;
import me.narr8.extended.views.ExGallery;
import me.narr8.models.PartnersApp;
import me.narr8.utils.DotsCounter;

public class DialogApp extends Dialog {

	private DialogWeb dialogWeb = null;

	// Constructors ------------------------------------------------------------------------------
	
	private CatalogUtils.IOnConfigChangedRegister onConfigChangedRegister = null;
	private AppsGalleryAdapter appsAdapter;
	private ExGallery gallery_apps;
	private ArrayList<PartnersApp> apps;
	private int position;
	/**
	 * Preconditions: apps must hold index position for setSelection, and the register must be
	 * non-null because initializeListeners and onStop both call it.
	 */
	public DialogApp(Context context, CatalogUtils.IOnConfigChangedRegister onconfigChangedRegister, ArrayList<PartnersApp> apps, int position) {
		super(context);
		this.apps = apps;
		this.position = position;
		this.onConfigChangedRegister = onconfigChangedRegister;
	}
	
	
	// Initializer -------------------------------------------------------------------------------
	
	
	/**
	 * Called when the dialog is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_serial);
		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The adapter is set up before the listeners, and setSelection needs the apps list to hold
		// the start position.
		gallery_apps = (ExGallery) findViewById(R.id.gv_apps);
		initializeStartState();
		initializeListeners();
	}
	
	/**
	 * Setup initial state of a view object
	 */
	public void initializeStartState() {
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// template_id is declared further down, but field initializers run during construction, so
		// it already holds the app_view layout when onCreate reaches this line.
		appsAdapter = new AppsGalleryAdapter(apps, template_id);
		appsAdapter.onClick = onAppViewClick;
		appsAdapter.onCountUpdated = onAppCountUpdate;
		appsAdapter.gallery = this.gallery_apps;
		onAppCountUpdate.onCountUpdated(apps.size());
		this.gallery_apps.setAdapter(appsAdapter);
		this.gallery_apps.setSelection(position);
	}
	
	private int template_id = R.layout.app_view;
	
	public void initializeListeners() {
		
		// Paired with removeListener in onStop; until then every config change reported by the
		// register reaches onConfigChanged.
		onConfigChangedRegister.addListener(onConfigChanged);
		
		this.gallery_apps.setOnItemSelectedListener(onAppsGalleryItemSelected);
		
		int ids[] = new int[] { 

		};
		
		for(int i : ids) {
			if(findViewById(i) != null) {
				findViewById(i).setOnClickListener(null);
			}
		}
	}
	
	private DotsCounter.ICountUpdater onAppCountUpdate = new DotsCounter.ICountUpdater() {
		
		@Override
		public void onCountUpdated(Integer count) {
		}
	};
	
	private View.OnClickListener onAppViewClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Close is handled before the position lookup because it needs no app item.
			if(v.getId() == R.id.btn_close) {
				onBackPressed();
				return;
			}

			int pos = gallery_apps.getPositionForView(v);
			// A view outside the gallery's shown items gives a negative position; such clicks are
			// ignored.
			if(pos < 0)
				return;
			PartnersApp app = appsAdapter.getItem(pos);
			if(app == null)
				return;
			int id = v.getId();
			if(id == R.id.btn_getEpisode) {
				try {
					Intent iApp;
					// Boolean.TRUE.equals treats a null installed flag as not installed, so the
					// app's url is opened instead of its scheme.
					if(Boolean.TRUE.equals(app.getAppInstalled())) {
						iApp = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getScheme()));
					} else {
						iApp = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getUrl()));
					}
					// Started from the last known activity rather than the dialog's context. A
					// malformed URI or an intent with no handler throws into the empty catch, so
					// the tap does nothing.
					ExActivity.lastActivity.startActivity(iApp);
				} catch (Exception e) {
					
				}
				
			} else if(id == R.id.btn_preview) {
				// The nested media dialog gets the same config-change register as this one.
				DialogMedia dialog = new DialogMedia(ExActivity.lastActivity, onConfigChangedRegister, app.getScreenshotList());
				dialog.show();
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener onAppsGalleryItemSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
	
	private Runnable onConfigChanged = new Runnable() {
		
		@Override
		public void run() {
			gallery_apps.onFlingX(50);
		}
	};

	public void pause() {
		if(dialogWeb != null) {
			dialogWeb.pause();
		}
	}
	
	@Override
	protected void onStop() {
		// Unregistering before the superclass stops keeps the register from calling into this
		// dialog's gallery after it has stopped.
		onConfigChangedRegister.removeListener(onConfigChanged);
		super.onStop();
	}


}
