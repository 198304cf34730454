/*
 * Shows and edits the user's profile (sex, height, weight and step width) as a four-row list.
 * Tapping a row opens a PickerDialog limited to that row's range. The chosen value is written into
 * the shared User object, the row is redrawn, and all four values are saved to Preferences. The
 * key_init_personal_info flag controls first-run behaviour: while it is false the toolbar has no
 * back icon and a next button is shown, which sets the flag, saves, and moves to the connect
 * fragment. Adapter positions double as dialog types, so the row order, the DIALOG_TYPE constants
 * and the value switches must stay in step.
 */
package com.actions.earphonesports.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.actions.earphonesports.R;
import com.actions.earphonesports.app.MainActivity;
import com.actions.earphonesports.app.SlideFragmentActivity;
import com.actions.earphonesports.data.Preferences;
import com.actions.earphonesports.data.User;
import com.actions.earphonesports.widget.PickerDialog;

public class PersonalFragment extends BaseFragment {
	private MainActivity mMainActivity;
	private static final String TAG = PersonalFragment.class.getSimpleName();

	private RecyclerView personalList;
	private PersonalViewAdapter viewAdapter;

	private User mUserInfo;
	private Button nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// mMainActivity is set here because onCreate runs before onCreateView and
		// onActivityCreated, and both of them use it.
		mMainActivity = (MainActivity) getActivity();
		// Rows read from this User instance and pickers write into it, so it is the one source for
		// both display and saving.
		mUserInfo = User.getInstance(mMainActivity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMainActivity.setTitle(R.string.fragment_personal_title);
		mMainActivity.setSlideDirection(SlideFragmentActivity.SLIDE_DIRECTION_NONE);

		// Preferences returns an Object, so it is cast here. The default false means a fresh
		// install reads as not yet set up, and the toolbar then shows no back icon.
		Boolean isInitPersonalInfo = (Boolean) Preferences.getPreferences(mMainActivity, "key_init_personal_info", false);
		if (isInitPersonalInfo) {
			mMainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
		} else {
			mMainActivity.getToolBar().setNavigationIcon(null);
		}
		mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "NavigationOnClickListener");
				mMainActivity.onBackPressed();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_personal, container, false);
		personalList = (RecyclerView) rootView.findViewById(R.id.personalView);
		nextButton = (Button) rootView.findViewById(R.id.nextButton);
		personalList.setLayoutManager(new LinearLayoutManager(getActivity()));
		viewAdapter = new PersonalViewAdapter(getActivity());
		personalList.setAdapter(viewAdapter);
		personalList.setItemAnimator(new DefaultItemAnimator());
		// Same flag as in onActivityCreated, so the next button only appears on the first-run
		// pass.
		Boolean isInitPersonalInfo = (Boolean) Preferences.getPreferences(mMainActivity, "key_init_personal_info", false);
		if (isInitPersonalInfo) {
			nextButton.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before leaving, so later visits show the back icon and keep this
				// button hidden.
				Preferences.setPreferences(mMainActivity, "key_init_personal_info", true);
				saveUserInfo();
				((MainActivity) getActivity()).replaceFragment(FragmentFactory.FRAGMENT_CONNECT, false);
			}
		});

		return rootView;
	}

	/**
	 * Has a fixed count of four rows, each bound from mUserInfo by its position.
	 */
	public class PersonalViewAdapter extends RecyclerView.Adapter<PersonalViewAdapter.itemViewHolder> {
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public PersonalViewAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public PersonalViewAdapter.itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new itemViewHolder(mLayoutInflater.inflate(R.layout.personal_item, parent, false));
		}

		@Override
		public void onBindViewHolder(itemViewHolder holder, int position) {
			switch (position) {
			case 0: {
				holder.itemTitle.setText(R.string.fragment_person_info_sex_title);
				// Shows the man text only when sex equals MALE; any other value shows the woman
				// text.
				holder.itemInfo.setText(mUserInfo.sex.equals(User.Sex.MALE) ? mContext.getString(R.string.fragment_person_info_sex_info_man) : mContext
						.getString(R.string.fragment_person_info_sex_info_woman));
				break;
			}
			case 1: {
				holder.itemTitle.setText(R.string.fragment_person_info_stature_title);
				// Units are appended as literal text: height and step width in cm, weight in kg.
				holder.itemInfo.setText(mUserInfo.height + " cm");
				break;
			}
			case 2: {
				holder.itemTitle.setText(R.string.fragment_person_info_weight_title);
				holder.itemInfo.setText(mUserInfo.weight + " kg");
				break;
			}
			case 3: {
				holder.itemTitle.setText(R.string.fragment_person_info_stepsize_title);
				holder.itemInfo.setText(mUserInfo.stepWidth + " cm");
				break;
			}
			default:
				break;
			}
		}

		class itemViewHolder extends RecyclerView.ViewHolder {
			private TextView itemTitle;
			private TextView itemInfo;

			public itemViewHolder(View view) {
				super(view);
				itemTitle = (TextView) view.findViewById(R.id.itemTitle);
				itemInfo = (TextView) view.findViewById(R.id.itemData);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read at click time rather than captured at bind. If it
						// is not one of 0–3, for example -1 during a layout change, the default
						// branch runs and no picker opens.
						int position = getAdapterPosition();
						switch (position) {
						case 0:
							// The sex picker spans 0..1, where 0 means male and 1 female, the same
							// coding used in showDataPicker and saveUserInfo.
							showDataPicker(position, 0, 1);
							break;
						case 1:
							// Ranges are height 100–220, weight 20–220 and step width 20–200.
							showDataPicker(position, 100, 220);
							break;
						case 2:
							showDataPicker(position, 20, 220);
							break;
						case 3:
							showDataPicker(position, 20, 200);
							break;
						default:
							break;
						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return 4;
		}
	}

	/**
	 * These values equal adapter positions 0–3. The clicked position arrives as dialogType and is
	 * later passed to notifyItemChanged, so both uses rely on the same number.
	 */
	private static final int DIALOG_TYPE_SEX = 0;
	private static final int DIALOG_TYPE_HEIGHT = 1;
	private static final int DIALOG_TYPE_WEIGHT = 2;
	private static final int DIALOG_TYPE_STEP_WIDTH = 3;

	private void showDataPicker(final int dialogType, int min, int max) {
		final PickerDialog pickerDialog = new PickerDialog(getActivity(), dialogType);
		pickerDialog.setTitle(R.string.fragment_personal_title);
		pickerDialog.setPickerRange(min, max);
		// Preselects the current value; for sex, MALE maps to 0 and anything else to 1.
		switch (dialogType) {
		case DIALOG_TYPE_SEX:
			if (mUserInfo.sex.equals(User.Sex.MALE))
				pickerDialog.setPickValue(0);
			else
				pickerDialog.setPickValue(1);
			break;
		case DIALOG_TYPE_HEIGHT:
			pickerDialog.setPickValue(mUserInfo.height);
			break;
		case DIALOG_TYPE_WEIGHT:
			pickerDialog.setPickValue(mUserInfo.weight);
			break;
		case DIALOG_TYPE_STEP_WIDTH:
			pickerDialog.setPickValue(mUserInfo.stepWidth);
			break;
		}
		pickerDialog.setOnNumberSelectedListener(new PickerDialog.OnNumberSelectedListener() {

			@Override
			public void onNumberSelected(int value) {
				// Example: picking 175 in the height dialog (type 1) sets height to 175, redraws
				// row 1 as "175 cm" and persists the value.
				switch (dialogType) {
				case DIALOG_TYPE_SEX:
					if (value == 0)
						mUserInfo.sex = User.Sex.MALE;
					else
						mUserInfo.sex = User.Sex.FEMALE;
					break;
				case DIALOG_TYPE_HEIGHT:
					mUserInfo.height = value;
					break;
				case DIALOG_TYPE_WEIGHT:
					mUserInfo.weight = value;
					break;
				case DIALOG_TYPE_STEP_WIDTH:
					mUserInfo.stepWidth = value;
					break;
				default:
					break;
				}
				viewAdapter.notifyItemChanged(dialogType);
				// Saving after every pick keeps edits even when the user never presses the next
				// button.
				saveUserInfo();
			}
		});
		Window dialogWindow = pickerDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// dimAmount 0 leaves the screen behind undimmed, and bottom gravity anchors the dialog at
		// the bottom edge; both are applied before show.
		lp.dimAmount = 0;
		dialogWindow.setGravity(Gravity.BOTTOM);
		dialogWindow.setAttributes(lp);

		pickerDialog.show();
	}

	private void saveUserInfo() {
		// Sex is stored as int 0 for MALE and 1 otherwise, the same coding the picker uses.
		int sex = mUserInfo.sex.equals(User.Sex.MALE) ? 0 : 1;
		Preferences.setPreferences(getActivity(), "key_user_sex", sex);
		Preferences.setPreferences(getActivity(), "key_user_height", mUserInfo.height);
		Preferences.setPreferences(getActivity(), "key_user_weight", mUserInfo.weight);
		Preferences.setPreferences(getActivity(), "key_user_step_width", mUserInfo.stepWidth);
	}
}
