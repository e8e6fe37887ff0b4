package app.model;

/**
 * What a ResultParser makes of a response; its callers read nothing from it.
 */
public class ParseResult {
}
