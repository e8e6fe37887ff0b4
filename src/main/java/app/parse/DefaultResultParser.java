/*
 * Implements ResultParser with both overloads returning null for every input.
 */
package app.parse;

import java.util.List;

import org.json.JSONObject;

import app.model.ParseResult;

public class DefaultResultParser implements ResultParser {

    @Override
    public ParseResult parse(JSONObject response) {
        return null;
    }

    @Override
    public ParseResult parse( List results) {
        return null;
    }
}
