package app.core;

/**
 * An entry of a KeyCodeTable; findEntry gives none.
 */
public class DataEntry {
}
