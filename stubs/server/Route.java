package server;

/**
 * Part of the stand-in app server (see AppServer): one area's answer to its paths. The server
 * checks the session first and then calls handle with the call's params and the signed-in user;
 * handle returns the envelope's {@code data} (a JSONObject, a JSONArray, or "" when the app does not
 * read it) or throws ApiException for a reply with another code.
 */
public interface Route {

    Object handle(Call call) throws ApiException;
}
