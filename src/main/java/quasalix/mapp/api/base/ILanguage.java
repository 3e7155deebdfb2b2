package quasalix.mapp.api.base;

/** A language that display names and texts can be given in. */
public interface ILanguage {
}
