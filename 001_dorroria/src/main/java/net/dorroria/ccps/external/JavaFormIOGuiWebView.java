/*
 * Shows a Form.io form in its own JavaFX window and passes the user's edits back to the caller.
 * start() builds an HTML page that loads the Form.io, Bootstrap and jQuery resources from the
 * class path and embeds the form and data JSON through toJsStringLiteral. It writes the page to a
 * temp file and loads it in a WebView. Once loading succeeds, the page's window gets formBridge as
 * formio_interface, so each report from the page reaches submission. Because start() creates a
 * Stage and a WebView, it must run on the JavaFX application thread.
 */
package net.dorroria.ccps.external;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import netscape.javascript.JSObject;

public class JavaFormIOGuiWebView {

    /**
     * The form definition as JSON text; it is only read when start() builds the page.
     */
    private String formJson;
    /**
     * Holds the initial submission JSON, which start() embeds in the page; submission() then
     * replaces it with each JSON string the page reports, so after edits it holds the latest data.
     */
    private String dataJson;
    /**
     * Public and reassignable; submission() checks its type on every report, so a
     * FunctionBasedCallback assigned after start() still receives later edits.
     */
    public Object formInstance;
    /**
     * Held here so the page's reference to it stays alive.
     */
    private final FormBridge formBridge = new FormBridge();

    /**
     * Only stores the values; nothing is built or shown until start() is called.
     */
    public JavaFormIOGuiWebView(String formJson, String dataJson, Object formInstance) {
        this.formJson = formJson;
        this.dataJson = dataJson;
        this.formInstance = formInstance;
    }

    public void start() {

        Stage primaryStage = new Stage();
        primaryStage.setTitle("JavaFX WebView Example");

        WebView webView = new WebView();

        // The form and data JSON go in as quoted JavaScript string literals and are then parsed
        // with JSON.parse, so quotes, line breaks or a closing script tag inside them can't end
        // the string or the script block early. The page reports edits through
        // window.formio_interface, bound to formBridge once the page has loaded.
        String html = "<html>\n" +
                "  <head>\n" +
                "<meta charset='utf-8'>\n" +
                "<link rel='stylesheet' href='" + this.getClass().getResource("formio/app/bootstrap/css/bootstrap.min.css") + "'>\n" +
                "<link rel='stylesheet' href='" + this.getClass().getResource("formio/app/bootstrap/css/bootstrap-icons.css") + "'>\n" +
                "<link rel='stylesheet' href='" + this.getClass().getResource("formio/dist/formio.full.min.css") + "'>\n" +
                "<script src='" + this.getClass().getResource("formio/app/jquery/jquery.min.js") + "'></script>\n" +
                "<script src='" + this.getClass().getResource("formio/app/jquery/jquery.slim.min.js") + "'></script>\n" +
                "<script src='" + this.getClass().getResource("formio/app/bootstrap/js/bootstrap.bundle.min.js") + "'></script>\n" +
                "<script src='" + this.getClass().getResource("formio/dist/formio.full.min.js") + "'></script>\n" +
                "<script type='text/javascript'>\n" +
                "    let formVar;\n" +
                "    window.onload = function() {\n" +
                "    Formio.createForm(document.getElementById('formio'), JSON.parse(" + toJsStringLiteral(this.formJson) + ")    ).then(function(form) {\n" +
                "           formVar = form;\n" +
                "           form.on('change', (component, value) => {\n" +
                "               let jsonData = JSON.stringify(form.submission.data);\n" +
                "               window.formio_interface.submissionChanged(jsonData)\n" +
                "            });" +
                "            form.submission = JSON.parse(" + toJsStringLiteral(this.dataJson) + ")});" +
                "      };\n" +
                "      function getSubmissionData(){\n" +
                "         let jsonData = JSON.stringify(formVar.submission.data);\n" +
                "         window.formio_interface.submissionData(jsonData);\n" +
                "       }\n" +
                " </script>\n" +
                "\n" +
                "</head>\n" +
                "<body>\n" +
                "'<div id='formio'></div>\n" +
                "</body>\n" +
                "</html>";

        // Scripting must be on, or neither the Form.io scripts nor the onload handler that creates
        // the form will run.
        webView.getEngine().setJavaScriptEnabled(true);
        webView.setContextMenuEnabled(false);
        // Binds formBridge after every load that reaches SUCCEEDED; the page's handlers look up
        // window.formio_interface only when they run, not when they are defined.
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                ((JSObject) webView.getEngine().executeScript("window")).setMember("formio_interface", formBridge);
            }
        });
        // WebKit lets only a local page load the local (file:/jar:) scripts and styles, so the page goes through a temp file.
        try {
            // createTempFile picks a new name on each call, so several forms can be open at once
            // without overwriting each other's pages.
            Path page = Files.createTempFile("formio", ".html");
            // The file is removed only when the JVM exits, so it stays available while the window
            // is open.
            page.toFile().deleteOnExit();
            // Files.writeString encodes as UTF-8, which matches the charset declared in the page's
            // meta tag.
            Files.writeString(page, html);
            webView.getEngine().load(page.toUri().toString());
        } catch (IOException e) {
            // An I/O failure ends start() here, before any window is shown.
            throw new UncheckedIOException(e);
        }

        VBox vBox = new VBox(webView);
        // The window opens at 960 by 600 pixels.
        Scene scene = new Scene(vBox, 960, 600);

        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Receives the form data from the page as JSON text; a FunctionBasedCallback given as the
     * form instance is called with it.
     */
    public class FormBridge {
        public void submissionChanged(String json) {
            submission(json);
        }

        public void submissionData(String json) {
            submission(json);
        }
    }

    /**
     * Both bridge methods end up here, so a change event and a call to the page's
     * getSubmissionData function are handled alike. The callback receives the JSON as its only
     * argument. If formInstance is not a FunctionBasedCallback, the data is only kept in dataJson.
     */
    private void submission(String json) {
        dataJson = json;
        if (formInstance instanceof FunctionBasedCallback) {
            FunctionBasedCallback callback = (FunctionBasedCallback) formInstance;
            callback.setArgs(new Object[] { json });
            callback.finished();
        }
    }

    /**
     * Wraps the text in single quotes and escapes it so that it forms one valid JavaScript string
     * and cannot produce HTML markup in the page. For example, don't becomes 'don\'t'. A null
     * value becomes the four letters null through String.valueOf, and JSON.parse reads that as
     * null.
     */
    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                // The characters <, > and & are written as backslash-u escapes with four hex
                // digits, so no tag or entity can appear in the page text. U+2028 and U+2029 are
                // escaped as well, because older JavaScript engines treat them as line ends inside
                // a string.
                case '<':
                case '>':
                case '&':
                case '\u2028':
                case '\u2029':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    // Any other control character below 0x20 gets the same four-hex-digit escape;
                    // a tab (0x09), for example, becomes backslash-u0009.
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
