// Replacement of the Bounce app's backend, written for running the app here: the plain HTML pages the
// app opens in its WebView (email verification link, password reset, terms, policy, FAQ, notices,
// question list), built from the server's state and catalogue.
package stubserver;

import java.util.List;
import java.util.Map;

final class Pages {
    private Pages() {}

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** The page for a GET path (already split on "/", without the leading "app"), or null when there is none. */
    static String page(Api api, List<String> p, Map<String, String> query) {
        synchronized (api) {
            String lang = p.size() > 1 ? p.get(p.size() - 1) : "";
            if (p.size() == 3 && p.get(0).equals("user") && p.get(1).equals("verify")) {
                String email = api.verify(p.get(2));
                return email == null ? html("Email verification", "<p>This link is not valid or was already used.</p>")
                        : html("Email verification", "<p>" + esc(email) + " is verified. You can log in to Bounce now.</p>");
            }
            if (p.size() == 3 && p.get(0).equals("user") && p.get(1).equals("reset") && p.get(2).equals("password")) {
                String email = query.getOrDefault("email", "").trim();
                String form = "<form method=\"get\"><p>Email <input name=\"email\" type=\"email\"> <button>Send</button></p></form>";
                if (email.isEmpty()) return html("Reset password", "<p>Enter the email address of your account.</p>" + form);
                Api.User u = api.byEmail(email);
                if (u == null) return html("Reset password", "<p>No account uses " + esc(email) + ".</p>" + form);
                // No mail goes out in this stub: the address is only printed, although the page
                // returned below tells the user a reset mail was sent.
                System.out.println("[stubserver] password reset mail to " + u.email + " (not sent: set a new password in the app's settings after login)");
                return html("Reset password", "<p>A reset mail was sent to " + esc(u.email) + ".</p>");
            }
            if (p.size() >= 3 && p.get(0).equals("config") && p.get(1).equals("get")) {
                String kind = p.get(2).toUpperCase();
                Object text = api.catalog.get("pages") instanceof Map<?, ?> m ? m.get(kind.toLowerCase()) : null;
                if (text == null) return null;
                String who = "";
                if (p.size() >= 5) {
                    Api.User u = api.byEmail(p.get(3));
                    Integer uid = api.sessions.get(p.get(4));
                    who = u != null && uid != null && uid == u.idx ? "<p><i>Signed in as " + esc(u.email) + "</i></p>" : "";
                }
                return html(kind.equals("TERMS") ? "Terms of service" : "Privacy policy", who + paragraphs(text.toString()));
            }
            if (p.size() == 2 && p.get(0).equals("faq")) {
                StringBuilder b = new StringBuilder();
                for (Map<String, Object> q : Api.list(api.catalog, "faq"))
                    b.append("<h3>").append(esc(Api.str(q, "q", ""))).append("</h3>").append(paragraphs(Api.str(q, "a", "")));
                return html("FAQ (" + lang + ")", b.toString());
            }
            if (p.size() == 2 && p.get(0).equals("notice")) {
                StringBuilder b = new StringBuilder();
                for (Map<String, Object> n : Api.list(api.catalog, "notices"))
                    b.append("<h3>").append(esc(Api.str(n, "title", ""))).append("</h3><p><small>").append(esc(Api.str(n, "date", "")))
                            .append("</small></p>").append(paragraphs(Api.str(n, "body", "")));
                return html("Notices (" + lang + ")", b.length() == 0 ? "<p>No notices.</p>" : b.toString());
            }
            if (p.size() == 5 && p.get(0).equals("config") && p.get(1).equals("question") && p.get(2).equals("list")) {
                String email = p.get(3), ask = query.getOrDefault("question", "").trim();
                if (!ask.isEmpty() && api.byEmail(email) != null) api.questions.add(new Api.Question(email, ask, Api.now()));
                StringBuilder b = new StringBuilder("<ul>");
                for (Api.Question q : api.questions)
                    if (q.email().equalsIgnoreCase(email))
                        b.append("<li>").append(esc(q.date())).append(": ").append(esc(q.text())).append(" <i>(waiting for an answer)</i></li>");
                b.append("</ul><form method=\"get\"><p><textarea name=\"question\"></textarea></p><p><button>Ask</button></p></form>");
                return html("Questions of " + email, b.toString());
            }
            return null;
        }
    }

    private static String paragraphs(String text) {
        StringBuilder b = new StringBuilder();
        for (String para : text.split("\n")) if (!para.isBlank()) b.append("<p>").append(esc(para)).append("</p>");
        return b.toString();
    }
}
