/*
 * Turns either a JSON response or a raw List of results into a ParseResult.
 */
package app.parse;

import java.util.List;

import org.json.JSONObject;

import app.model.ParseResult;

public interface ResultParser {

    ParseResult parse(JSONObject response);

    ParseResult parse( List results);

}
