package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.R;
import bratania.android.fad7.utils.Views;

/**
 * This is a simple alternative to {@code ProgressDialog}. It has
 * usually featured by a <strong>status</strong>, and a <strong>progress bar</strong>.
 *
 * <h3>Special attributes</h3> For ID of the "partner view", that will toggle visibility with this
 * view, please use attribute {@code fad7_f5f48ccd__partnerView}.
 */
public class LoadingView extends LinearLayout {
  private ProgressBar progressBar;
  private TextView    textInfo;

  /**
   * The resource ID of "partner view". {@link #getPartnerView()} uses it to look up the partner
   * view in the parent, if the view is not set yet.
   */
  private int partnerViewId = -1;

  /** "Partner view" will toggle visibility with this view. */
  private View partnerView;

  /**
   * Gets the view that is hidden while this view is shown, and shown when this view is hidden.
   *
   * @return view to show/hide.
   */
  public View getPartnerView() {
    // The lookup happens only when no view is cached and an ID is set. A failed lookup leaves the
    // field null, so later calls try again, for example once this view has a parent.
    if (partnerView == null && partnerViewId != -1) {
      /* Try to get from parent. */
      final ViewParent _parent = getParent();
      // getParent() can return null, or a ViewParent that is not a View. In either case nothing is
      // searched and null is returned.
      if (_parent instanceof View)
        partnerView = Views.findViewById((View) _parent, partnerViewId);
    }
    return partnerView;
  }

  /**
   * Sets visibility for {@linkplain #getPartnerView() partner view}.
   *
   * @param visibility one of {@link #VISIBLE}, {@link #INVISIBLE} and {@link #GONE}
   */
  protected void setPartnerViewVisibility(int visibility) {
    final View _partnerView = getPartnerView();
    // With no partner, or one that cannot be found, the call does nothing. Show and hide work the
    // same with or without a partner.
    if (_partnerView != null) _partnerView.setVisibility(visibility);
  }

  /**
   * Sets "partner view" by ID. The next time you call {@link #getPartnerView()}, it will search for
   * a view with the given ID.
   *
   * @param partnerViewId resource ID of the partner view.
   */
  public void setPartnerView(int partnerViewId) {
    this.partnerViewId = partnerViewId;
    // Drops the cached view so the next getPartnerView() searches with the new ID.
    partnerView = null;
  }

  /**
   * Sets "partner view". Partner view here is the view that will toggle visibility with this
   * {@code LoadingView} when it is shown or hidden.
   *
   * @param partnerView partner view.
   */
  public void setPartnerView(View partnerView) {
    this.partnerView = partnerView;
    // A view without an ID reports View.NO_ID, which is -1, the same value as "unset". Such a view
    // is only kept while cached and is never found again by ID.
    partnerViewId = partnerView != null ? partnerView.getId() : -1;
  }

  public LoadingView(Context context) {
    super(context);
    init(null);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr,
                     int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(attrs);
  }/* Constructors. */

  /**
   * Every constructor calls this. attrs is null only from the code-only constructor, which leaves
   * partnerViewId at -1.
   */
  private final void init(AttributeSet attrs) {
    if (attrs != null) {
      final TypedArray _ta =
          getContext()
              .obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__widget__LoadingView);

      try {
        // The -1 default keeps the partner lookup disabled when the attribute is absent.
        partnerViewId =
            _ta.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView,
                              -1);
      } finally {
        // In finally, so the TypedArray is returned even if reading the attribute throws.
        _ta.recycle();
      }/* Try-finally. */
    }/* if. */

    // An ID set from XML or code is kept; the default ID is used only when none is given.
    if (getId() == View.NO_ID) setId(R.id.fad7_f5f48ccd__widget__loading_view);

    setOrientation(LinearLayout.VERTICAL);

    final int _padding =
        getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
    setPadding(_padding, _padding, _padding, _padding);

    // Inflates straight into this layout. It must run before the two lookups below, which find the
    // inflated children.
    LayoutInflater
        .from(getContext()).inflate(R.layout.fad7_f5f48ccd__widget__loading_view, /* Parent */
                                    this,
                                    true);

    progressBar = Views.findViewById(this, R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
    textInfo = Views.findViewById(this, R.id.fad7_f5f48ccd__widget__loading_view__text__info);
  }/* init(AttributeSet). */

  public ProgressBar getProgressBar() {
    return progressBar;
  }

  public TextView getTextView() {
    return textInfo;
  }/* getTextView(). */

  public void showProgressBar() {
    showProgressBar(true);
  }/* showProgressBar(). */

  public void showProgressBar(boolean indeterminate) {
    textInfo.setVisibility(View.GONE);
    progressBar.setIndeterminate(indeterminate);
    progressBar.setVisibility(View.VISIBLE);

    // Every show method hides the partner and shows this view; hide() does the reverse.
    setPartnerViewVisibility(View.GONE);
    setVisibility(View.VISIBLE);
  }/* showProgressBar(boolean). */

  public void showProgressBar(int max, int progress) {
    textInfo.setVisibility(View.GONE);
    progressBar.setIndeterminate(false);
    // Max is set before progress because ProgressBar clamps progress to max. With an old max of
    // 100, setProgress(150) followed by setMax(200) would leave 100.
    progressBar.setMax(max);
    progressBar.setProgress(progress);
    progressBar.setVisibility(View.VISIBLE);

    setPartnerViewVisibility(View.GONE);
    setVisibility(View.VISIBLE);
  }/* showProgressBar(int, int). */

  public void showTextView(int resId) {
    showTextView(getResources().getText(resId));
  }/* showTextView(). */

  public void showTextView(CharSequence status) {
    textInfo.setText(status);
    showTextView();
  }/* showTextView(). */

  public void showTextView() {
    progressBar.setVisibility(View.GONE);
    textInfo.setVisibility(View.VISIBLE);

    setPartnerViewVisibility(View.GONE);
    setVisibility(View.VISIBLE);
  }/* showTextView(). */

  public void showProgressBarAndTextView(int resId) {
    showProgressBarAndTextView(getResources().getText(resId));
  }/* showProgressBarAndTextView(). */

  public void showProgressBarAndTextView(CharSequence status) {
    showProgressBarAndTextView(true, status);
  }/* showProgressBarAndTextView(). */

  public void showProgressBarAndTextView(boolean indeterminate, CharSequence status) {
    progressBar.setIndeterminate(indeterminate);
    progressBar.setVisibility(View.VISIBLE);
    textInfo.setText(status);
    textInfo.setVisibility(View.VISIBLE);

    setPartnerViewVisibility(View.GONE);
    setVisibility(View.VISIBLE);
  }/* showProgressBarAndTextView(boolean, CharSequence). */

  public void showProgressBarAndTextView(int max, int progress, int resId) {
    showProgressBarAndTextView(max, progress, getResources().getText(resId));
  }/* showProgressBarAndTextView(). */

  public void showProgressBarAndTextView(int max, int progress, CharSequence status) {
    progressBar.setIndeterminate(false);
    progressBar.setMax(max);
    progressBar.setProgress(progress);
    progressBar.setVisibility(View.VISIBLE);
    textInfo.setText(status);
    textInfo.setVisibility(View.VISIBLE);

    setPartnerViewVisibility(View.GONE);
    setVisibility(View.VISIBLE);
  }/* showProgressBarAndTextView(int, int, CharSequence). */

  public void hide() {
    setVisibility(View.GONE);
    setPartnerViewVisibility(View.VISIBLE);
  }/* hide(). */
}
