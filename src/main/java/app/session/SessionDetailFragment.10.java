package app.session;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import agenda.AgendaListener;
import com.aventri.connect2023.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.DataRecord;
import com.tapcrowd.app.utils.ViewUtils;
import config.Strings;
import rating.RatingDialog;

import java.lang.ref.WeakReference;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {

	// Static accessors used by the nested classes.
	static void doBindSessionRow(SessionDetailFragment fragment, SessionViewHolder holder, DataRecord record) {
		fragment.bindSessionRow(holder, record);
	}

	static void doUpdateViews(SessionDetailFragment fragment) {
		fragment.updateViews();
	}

	static void doBindTextPair(SessionDetailFragment fragment, TextView view, TextView view1, LinearLayout layout) {
		fragment.bindTextPair(view, view1, layout);
	}

	/**
	 * Static nested class with only a weak reference, so a running task never keeps the fragment
	 * alive once it is gone.
	 */
	private static final class SessionLoadTask extends AsyncTask<String, Void, DataRecord> {

		private WeakReference<SessionDetailFragment> contextRef;
		private String mode;

		public SessionLoadTask(SessionDetailFragment context, String mode) {
			this.contextRef = new WeakReference<SessionDetailFragment>(context);
			this.mode = mode;
		}

		@Override
		protected DataRecord doInBackground(String... params) {

			// A collected fragment or a null or empty id ends the load early with a null result.
			if (contextRef.get() == null || StringUtils.isEmpty(params[0])) {
				return null;
			}
			// Mode "1" loads the primary record and "2" the secondary; any other mode yields null.
			// The default being listed first does not change which label matches.
			switch (this.mode) {
				default:
					return null;
				case "1":
					// The application context is passed, so the background load holds no reference
					// to the fragment's activity.
					return new RatingDialog().loadPrimary(contextRef.get().getContext().getApplicationContext(), "2", params[0]);
				case "2":
					return new RatingDialog().loadSecondary(contextRef.get().getContext().getApplicationContext(), "2", params[0]);
			}

		}

		@Override
		protected void onPostExecute(DataRecord result) {
			super.onPostExecute(result);

			// If the fragment was collected while loading, the result is dropped and no view is
			// touched.
			if (contextRef.get() == null) {
				return;
			}

			// The result may be null here, and is passed on together with the mode that produced
			// it.
			applySession(contextRef.get(), this.mode, result);

		}

	}

	DataRecord session;

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	/**
	 * Inner class, so each holder also holds its fragment. View lookups happen once in the
	 * constructor rather than on every bind.
	 */
	class SessionViewHolder {

		private TextView nameView;
		private TextView premiumExtraLineView;
		private TextView dateTimeView;
		private TextView locationView;
		private TextView speakersView;
		private ImageView starView;
		private ImageView trackColor1View;
		private ImageView trackColor2View;
		private ImageView trackColor3View;
		private ImageView trackColor4View;
		private ImageView trackColor5View;
		private LinearLayout agendaSessionLayout;
		private RelativeLayout locationLayout;
		private RelativeLayout speakerLayout;

		/**
		 * GONE rather than INVISIBLE, so the location row takes no space.
		 */
		public void hideLocation() {
			locationLayout.setVisibility(View.GONE);
		}

		/**
		 * Visibility is set on every call, so an earlier hideLocation is undone.
		 */
		public void showLocation(String location) {
			locationLayout.setVisibility(View.VISIBLE);
			locationView.setText(location);
		}

		private LinearLayout tagContainer;
		private LinearLayout trackCircleLayout;
		private View sideLineView;
		private ImageView meetingImageView;
		private ImageView speakerImageView;
		private ImageView locationImageView;

		private View itemView;

		private GradientDrawable trackCircle1;
		private GradientDrawable trackCircle2;
		private GradientDrawable trackCircle3;
		private GradientDrawable trackCircle4;
		private GradientDrawable trackCircle5;

		/**
		 * Labels are resolved once per holder, at construction. Full and closed share the same red
		 * background.
		 */
		String labelFull = Strings.getLabel("session_label_full");
		int labelFullTextColor = Color.WHITE;
		int labelFullBgColor = Color.rgb(231, 76, 60);

		String labelClosed = Strings.getLabel("session_label_closed");
		int labelClosedTextColor = Color.WHITE;
		int labelClosedBgColor = Color.rgb(231, 76, 60);

		String labelRegistrationRequired = Strings.getLabel("session_label_registrationrequired");
		int labelRegistrationRequiredTextColor = Color.WHITE;
		int labelRegistrationRequiredBgColor = Color.rgb(243, 156, 18);

		String labelRegistered = Strings.getLabel("session_label_registered");
		int labelRegisteredTextColor = Color.WHITE;
		int labelRegisteredBgColor = Color.rgb(46, 204, 113);

		public SessionViewHolder(View itemView) {

			this.itemView = itemView;

			nameView = (TextView) itemView.findViewById(R.id.tv_session_name);
			premiumExtraLineView = (TextView) itemView.findViewById(R.id.tv_session_premium_extra_line);
			dateTimeView = (TextView) itemView.findViewById(R.id.tv_session_date_and_time);
			locationView = (TextView) itemView.findViewById(R.id.tv_session_location);
			speakersView = (TextView) itemView.findViewById(R.id.tv_session_speakers);
			starView = (ImageView) itemView.findViewById(R.id.image_view_star_my_agenda);
			trackColor1View = (ImageView) itemView.findViewById(R.id.track_color1);
			trackColor2View = (ImageView) itemView.findViewById(R.id.track_color2);
			trackColor3View = (ImageView) itemView.findViewById(R.id.track_color3);
			trackColor4View = (ImageView) itemView.findViewById(R.id.track_color4);
			trackColor5View = (ImageView) itemView.findViewById(R.id.track_color5);
			agendaSessionLayout = (LinearLayout) itemView.findViewById(R.id.linear_agenda_session);
			locationLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_location);
			speakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_session_speaker);
			tagContainer = (LinearLayout) itemView.findViewById(R.id.tag_container);
			trackCircleLayout = (LinearLayout) itemView.findViewById(R.id.linear_circle);
			sideLineView = itemView.findViewById(R.id.side_line);

			meetingImageView = (ImageView) itemView.findViewById(R.id.meeting_image);
			speakerImageView = (ImageView) itemView.findViewById(R.id.iv_session_speaker);
			locationImageView = (ImageView) itemView.findViewById(R.id.iv_session_location);

			ViewUtils.styleTextView(nameView);
			ViewUtils.setTextColor(R.id.tv_session_name, Strings.getColor("textcolor"), itemView);

			ViewUtils.styleTextView(premiumExtraLineView);
			ViewUtils.setTextColor(R.id.tv_session_premium_extra_line, Strings.getColor("textcolor"), itemView);

			ViewUtils.styleTextView(dateTimeView);
			ViewUtils.setTextColor(R.id.tv_session_date_and_time, Strings.getColor("textcolor"), itemView);

			ViewUtils.styleTextView(locationView);
			ViewUtils.setTextColor(R.id.tv_session_location, Strings.getColor("textcolor"), itemView);


			ViewUtils.styleTextView(speakersView);
			ViewUtils.setTextColor(R.id.tv_session_speakers, Strings.getColor("textcolor"), itemView);

			// Each track_colorN image must hold a LayerDrawable, or construction fails with a
			// ClassCastException.
			LayerDrawable d1 = (LayerDrawable) trackColor1View.getDrawable();
			LayerDrawable d2 = (LayerDrawable) trackColor2View.getDrawable();
			LayerDrawable d3 = (LayerDrawable) trackColor3View.getDrawable();
			LayerDrawable d4 = (LayerDrawable) trackColor4View.getDrawable();
			LayerDrawable d5 = (LayerDrawable) trackColor5View.getDrawable();

			// The circle layer must be a GradientDrawable with id track_circle. If no layer has
			// that id, the field is null.
			trackCircle1 = (GradientDrawable) d1.findDrawableByLayerId(R.id.track_circle);
			trackCircle2 = (GradientDrawable) d2.findDrawableByLayerId(R.id.track_circle);
			trackCircle3 = (GradientDrawable) d3.findDrawableByLayerId(R.id.track_circle);
			trackCircle4 = (GradientDrawable) d4.findDrawableByLayerId(R.id.track_circle);
			trackCircle5 = (GradientDrawable) d5.findDrawableByLayerId(R.id.track_circle);

		}

	}

}
