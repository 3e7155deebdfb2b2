package quasalix.mapp.api.interfaces;

/** A callback that a map API implementation calls. */
public interface ILocationClickCallback {
}
