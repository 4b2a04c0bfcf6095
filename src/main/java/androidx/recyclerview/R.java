package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    /** The recyclerViewStyle style. */
    public static int recyclerViewStyle = 2130903959;

    /** The layoutManager attribute. */
    public static int layoutManager = 2130903662;

    /** Whether a RecyclerView should use a fast scroller. */
    public static int fastScrollEnabled = 2130903507;

    /** Drawable for the vertical scroll bar. */
    public static int fastScrollVerticalThumbDrawable = 2130903510;

    /** Drawable for the vertical scroll bar's track. */
    public static int fastScrollVerticalTrackDrawable = 2130903511;

    /** Drawable for the horizontal scroll bar. */
    public static int fastScrollHorizontalThumbDrawable = 2130903508;

    /** Drawable for the horizontal scroll bar's track. */
    public static int fastScrollHorizontalTrackDrawable = 2130903509;

    /** The span count attribute. */
    public static int spanCount = 2130904022;

    /** The reverseLayout attribute. */
    public static int reverseLayout = 2130903965;

    /** The stackFromEnd attribute. */
    public static int stackFromEnd = 2130904033;

    private attr() {}
  }

  public static final class dimen {
    /** Default thickness for the fast scroller's scrollbar. */
    public static int fastscroll_default_thickness = 2131099792;

    /** Default horizontal start/end padding for the fast scroller's scrollbar. */
    public static int fastscroll_margin = 2131099793;

    /** Default minimum amount of space for the fast scroller's range bar. */
    public static int fastscroll_minimum_range = 2131099794;

    public static int item_touch_helper_max_drag_scroll_per_frame = 2131099802;

    public static int item_touch_helper_swipe_escape_max_velocity = 2131099803;

    public static int item_touch_helper_swipe_escape_velocity = 2131099804;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 2131230995;

    private id() {}
  }

  public static final class styleable {
    /** <p>This symbol is the offset where the {@link android.R.attr#orientation} attribute's value can be found in the {@link #RecyclerView} array. */
    public static int RecyclerView_android_orientation;

    /**
     * This symbol is the offset where the {@link android.R.attr#clipToPadding} attribute's value
     * can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_android_clipToPadding = 1;

    /**
     * This symbol is the offset where the {@link android.R.attr#descendantFocusability} attribute's
     * value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_android_descendantFocusability = 2;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollEnabled}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollEnabled = 3;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable} attribute's value can be
     * found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable} attribute's value can be
     * found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable} attribute's value can be found
     * in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable} attribute's value can be found
     * in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#layoutManager} attribute's value can be found in the {@link
     * #RecyclerView} array.
     *
     * @attr name androidx.recyclerview:layoutManager
     */
    public static int RecyclerView_layoutManager = 8;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#reverseLayout} attribute's value can be found in the {@link
     * #RecyclerView} array.
     */
    public static int RecyclerView_reverseLayout = 9;

    /**
     * <p>This symbol is the offset where the {@link
     * androidx.recyclerview.R.attr#spanCount} attribute's value can be found in the {@link
     * #RecyclerView} array.
     */
    public static int RecyclerView_spanCount = 10;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#stackFromEnd}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static int RecyclerView_stackFromEnd = 11;

    /** Attributes that can be used with a RecyclerView. */
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903507, 2130903508,
        2130903509, 2130903510, 2130903511, 2130903662, 2130903965, 2130904022, 2130904033};

    private styleable() {}
  }
}
