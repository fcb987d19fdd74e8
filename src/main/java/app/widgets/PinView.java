/*
 * Builds a PIN entry widget from two RecyclerViews: a horizontal row of PinDotViews and a 3-column
 * keypad of 12 cells. Each keypad click derives a new digit array from the current one, trims it
 * to the last PIN_NUMBER_MAX_LENGTH digits and passes it to setRawPin. setRawPin stores the array,
 * rebinds the dots and reports the string form to the listener. The dot adapter reads the stored
 * array at bind time. The digits survive recreation through SavedState, and restoring also goes
 * through setRawPin. The string form joins the digits with a NUL separator, and pinToRawPin splits
 * on the same separator.
 */
package app.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;

import bratania.android.fad7.utils.Views;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * PIN view.
 */
public class PinView extends LinearLayout {

  /**
   * Sets both the number of dots shown and the point where older digits are dropped.
   */
  public static final int PIN_NUMBER_MAX_LENGTH = 4;

  private static final String CLASSNAME = PinView.class.getName();

  /**
   * Example: rawPinToPin([1, 2]) returns "1", the NUL character, then "2".
   */
  private static final String PIN_NUMBER_SEPARATOR = Character.toString('\0');

  /**
   * May be null, because setRawPin accepts the null that pinToRawPin returns. getRawPin replaces
   * null with an empty array.
   */
  private int[] rawPin;

  private RecyclerView recyclerViewPinDotViews;
  private RecyclerView recyclerViewPinNumbers;

  private OnEventListener onEventListener;

  public static interface OnEventListener {

    /** Called when user is cancelling. */
    void onCancelling();

    /**
     * Called when PIN number changes.
     * 
     * @param pin
     *          PIN number.
     */
    void onPinChanged(String pin);
  }

  /**
   * An implementation whose methods do nothing, so callers override only the event they need.
   */
  public static class SimpleEventListener implements OnEventListener {

    @Override
    public void onCancelling() {}

    @Override
    public void onPinChanged(String pin) {}
  }

  public PinView(Context context) {
    super(context);
    init(context, null);
  }

  public PinView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  public PinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  private final void init(Context context, AttributeSet attrs) {
    // Orientation is set before inflating the layout; inflate must precede the lookups below.
    updateOrientation(context.getResources().getConfiguration().orientation);
    inflate(context, R.layout.widget__pin_view, this);

    recyclerViewPinDotViews =
        Views.findViewById(this, R.id.widget__pin_view__recycler__pin_dot_views);
    recyclerViewPinNumbers = Views.findViewById(this, R.id.widget__pin_view__recycler__pin_numbers);

    recyclerViewPinDotViews.setLayoutManager(new LinearLayoutManager(context,
        LinearLayoutManager.HORIZONTAL, false));
    recyclerViewPinDotViews.setAdapter(new PinDotViewAdapter());

    // The twelve adapter items fill three columns and four rows.
    recyclerViewPinNumbers.setLayoutManager(new GridLayoutManager(context, 3));
    recyclerViewPinNumbers.setAdapter(new PinNumberAdapter());
  }

  private final void updateOrientation(int orientation) {
    if (orientation != Configuration.ORIENTATION_LANDSCAPE) setOrientation(LinearLayout.VERTICAL);
    else setOrientation(LinearLayout.HORIZONTAL);
  }

  /**
   * Made final, so the call from init during construction cannot reach a subclass override.
   */
  @Override
  public final void setOrientation(int orientation) {
    super.setOrientation(orientation);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateOrientation(newConfig.orientation);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    final SavedState ss = new SavedState(superState);
    // Stores the same array reference, not a copy.
    ss.rawPin = rawPin;
    return ss;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
    } else {
      SavedState ss = (SavedState) state;
      super.onRestoreInstanceState(ss.getSuperState());
      // Going through setRawPin refreshes the dots and notifies the listener with the restored
      // PIN.
      setRawPin(ss.rawPin);
    }
  }

  public void setOnEventListener(OnEventListener newValue) {
    this.onEventListener = newValue;
  }

  public OnEventListener getOnEventListener() {
    return onEventListener;
  }

  /**
   * Blank or unparsable input becomes null, which shows no filled dots.
   */
  public void setPin(String newValue) {
    setRawPin(pinToRawPin(newValue));
  }

  public String getPin() {
    return rawPinToPin(getRawPin());
  }

  /**
   * Lazily replaces null with a stored empty array, so callers can read its length directly.
   */
  private int[] getRawPin() {
    if (rawPin == null) rawPin = new int[0];
    return rawPin;
  }

  private void setRawPin(int[] rawPin) {
    this.rawPin = rawPin;
    updatePinSlots();
    // Reports null whenever the PIN is empty.
    if (onEventListener != null) onEventListener.onPinChanged(rawPinToPin(rawPin));
  }

  private void updatePinSlots() {
    recyclerViewPinDotViews.getAdapter().notifyDataSetChanged();
  }

  public static String rawPinToPin(int[] rawPin) {
    // Returns null for both a null and an empty array, never an empty string.
    if (rawPin == null || rawPin.length == 0) return null;

    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rawPin.length; i++) {
      if (sb.length() > 0) sb.append(PIN_NUMBER_SEPARATOR);
      sb.append(Integer.toString(rawPin[i]));
    }
    return sb.toString();
  }

  public static int[] pinToRawPin(String pin) {
    if (pin == null) return null;

    // Surrounding whitespace is trimmed first, and an all-blank input returns null.
    pin = pin.trim();
    if (pin.length() == 0) return null;

    try {
      // Pattern.quote is needed because split takes a regular expression.
      final String[] tokens = pin.split(Pattern.quote(PIN_NUMBER_SEPARATOR));
      final int[] result = new int[tokens.length];
      for (int i = 0; i < tokens.length; i++) {
        // parseInt accepts any integer token, including negative or multi-digit ones. A
        // non-numeric token throws, and the catch below turns the whole result into null.
        result[i] = Integer.parseInt(tokens[i]);
      }
      return result;
    } catch (Throwable t) {
      Log.e("TODDLE_CCCAC522_118", t.getMessage(), t);
      return null;
    }
  }

  /**
   * Saved state of {@link PinView}.
   */
  private static class SavedState extends View.BaseSavedState {

    /**
     * Null is written to the parcel as length -1.
     */
    public int[] rawPin;

    public SavedState(Parcel source) {
      super(source);

      // A length of -1 leaves rawPin null, so a null PIN is restored as null.
      int rawPinLength = source.readInt();
      if (rawPinLength >= 0) {
        rawPin = new int[rawPinLength];
        source.readIntArray(rawPin);
      }
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);

      // The leading length lets the reader tell null apart and allocate the array before calling
      // readIntArray.
      dest.writeInt(rawPin != null ? rawPin.length : -1);
      if (rawPin != null) dest.writeIntArray(rawPin);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild the state.
     */
    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }// SavedState

  private class PinNumberAdapter extends RecyclerView.Adapter<PinNumberAdapter.ViewHolder> {

    /**
     * Positions 0 to 8 are digits 1 to 9, followed by clear, zero and backspace.
     */
    private final int cmdClearPosition = 9;
    private final int numberZeroPosition = 10;
    private final int cmdBackspacePosition = 11;

    public PinNumberAdapter() {
      // Each item's id is its position, because the keypad never changes.
      setHasStableIds(true);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

      public final TextView textNumber;

      public final ImageView image;

      public ViewHolder(View itemView) {
        super(itemView);

        textNumber =
            Views.findViewById(itemView, R.id.widget__pin_view__list_item__pin_number__text__number);
        image = Views.findViewById(itemView, R.id.widget__pin_view__list_item__cmd_view__image);
      }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // viewType is a layout resource id from getItemViewType, so it is inflated directly.
      return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent,
          false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
      if (position == cmdBackspacePosition)
        holder.image.setImageResource(R.drawable.ic__action__backspace__light);
      else if (position == cmdClearPosition)
        holder.image.setImageResource(R.drawable.ic__action__clear__light);
      else if (position == numberZeroPosition) holder.textNumber.setText(Integer.toString(0));
      else holder.textNumber.setText(Integer.toString(position + 1));

      holder.itemView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          // Reads the position at click time instead of capturing the bound position.
          final int pos = holder.getAdapterPosition();
          boolean clearing = false;
          // Every change below builds a new array through Arrays.copyOf, so the stored array is
          // never mutated in place.
          int[] rawPinCopy = getRawPin();

          if (pos == cmdBackspacePosition) {
            if (rawPinCopy.length > 0) rawPinCopy = Arrays.copyOf(rawPinCopy, rawPinCopy.length - 1);
          } else if (pos == cmdClearPosition) {
            // Pressing clear on an already empty PIN is treated as a cancel request.
            if (rawPinCopy.length == 0) clearing = true;
            else rawPinCopy = new int[0];
          } else {
            // Position 0 appends 1, position 8 appends 9, and position 10 appends 0.
            rawPinCopy = Arrays.copyOf(rawPinCopy, rawPinCopy.length + 1);
            rawPinCopy[rawPinCopy.length - 1] = pos == numberZeroPosition ? 0 : pos + 1;
          }

          // Keeps only the most recent digits. Example: [1,2,3,4] plus 5 gives [1,2,3,4,5], which
          // trims to [2,3,4,5].
          if (rawPinCopy.length > PIN_NUMBER_MAX_LENGTH)
            rawPinCopy =
                Arrays.copyOfRange(rawPinCopy, rawPinCopy.length - PIN_NUMBER_MAX_LENGTH,
                    rawPinCopy.length);

          // Called on every click, even a backspace on an empty PIN, so the listener receives
          // onPinChanged each time.
          setRawPin(rawPinCopy);
          // onCancelling runs after onPinChanged has already reported null.
          if (clearing && onEventListener != null) onEventListener.onCancelling();
        }
      });
    }

    @Override
    public int getItemCount() {
      return 12;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      if (position == cmdClearPosition || position == cmdBackspacePosition)
        return R.layout.widget__pin_view__list_item__cmd_view;
      return R.layout.widget__pin_view__list_item__pin_number;
    }
  }// PinNumberAdapter

  private class PinDotViewAdapter extends RecyclerView.Adapter<PinDotViewAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

      public final PinDotView pinDotView;

      public ViewHolder(View itemView) {
        super(itemView);
        pinDotView = (PinDotView) itemView;
      }
    }// ViewHolder

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The dots are built in code, so they use resource defaults and no XML attributes.
      return new ViewHolder(new PinDotView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      final int[] rawPinCopy = getRawPin();
      // A dot is filled when its index is below the PIN length. Example: two digits fill dots 0
      // and 1.
      holder.pinDotView.setFilled(position < rawPinCopy.length);
    }

    @Override
    public int getItemCount() {
      // Always shows four dots, regardless of how many digits are entered.
      return PIN_NUMBER_MAX_LENGTH;
    }
  }// PinDotViewAdapter
}
