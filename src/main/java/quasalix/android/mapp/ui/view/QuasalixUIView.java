package quasalix.android.mapp.ui.view;

/** A map view made by a map API implementation, to be cast to a view type for embedding. */
public interface QuasalixUIView {
}
