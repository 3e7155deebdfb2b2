package quasalix.mapp.api.interfaces;

/** A map data type of the map API. */
public interface IGroupList {
}
