package quasalix.mapp.api.interfaces;

/** Receives the result of an asynchronous location request. */
public interface IGetLocationCallback {
	public void locationError(String error);

	public void locationFound(ILocation location);
}
