package hotswap.nginx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hotswap.nginx.model.NginxServerBlock;
import hotswap.nginx.model.NginxTextPatchMode;
import hotswap.nginx.model.NginxTextReplacement;
import hotswap.nginx.rule.NginxRuleLoader;
import hotswap.nginx.text.NginxConfigTextEditor;
import hotswap.nginx.text.NginxLocationBlockNormalizer;
import hotswap.nginx.text.NginxTextPatchUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Editing nginx config text, and the checks on user location blocks and rule resources.
 */
class NginxTextTest {
    static final String CONF = "server {\n    listen 80;\n    location /build {\n        root html;\n    }\n"
            + "    location /api {\n        proxy_pass http://weaver-gateway;\n    }\n}\n";

    static String insertX(String conf) {
        return NginxConfigTextEditor.insertLocationAfterAnchorInMatchingServers(conf, "/build", "/x",
                server -> "location /x {\n root " + NginxConfigTextEditor.findRootInServerLocation(server, "/build") + "/x;\n}");
    }

    @Test
    void locationIsInsertedOnceAfterTheAnchorWithValuesOfItsServer() {
        NginxServerBlock server = NginxConfigTextEditor.parseTopLevelServerBlocks(CONF).get(0);
        assertEquals("html", NginxConfigTextEditor.findDirectiveInServerLocation(server, "/build", "root"));

        String out = insertX(CONF);
        assertTrue(out.indexOf("location /x {") > out.indexOf("location /build {"));
        assertTrue(out.indexOf("location /x {") < out.indexOf("location /api {"));
        assertTrue(out.contains("root html/x;"));
        assertTrue(NginxConfigTextEditor.hasLocationInAnyServer(out, "/x"));
        assertEquals(out, insertX(out));

        String noAnchor = "server {\n    listen 81;\n}\n";
        assertEquals(noAnchor, insertX(noAnchor));
    }

    @Test
    void upsertReplacesTheSameLocationAndAddsNewOnesBeforeApi() {
        String out = NginxConfigTextEditor.upsertLocationsIntoBusinessServers(CONF,
                "location /build {\n root dist;\n}\nlocation /y {\n index a.html;\n}");
        NginxServerBlock server = NginxConfigTextEditor.parseTopLevelServerBlocks(out).get(0);
        assertEquals("dist", NginxConfigTextEditor.findDirectiveInServerLocation(server, "/build", "root"));
        assertTrue(out.indexOf("location /y {") < out.indexOf("location /api {"));
        assertEquals(1, out.split("location /build").length - 1);
    }

    @Test
    void addedLocationAfterABlankLineKeepsItsLinesTogether() {
        String conf = "server {\n    listen 80;\n\n    location /api {\n        proxy_pass http://weaver-gateway;\n    }\n}\n";
        String out = NginxConfigTextEditor.upsertLocationsIntoBusinessServers(conf, "location /y {\n index a.html;\n}");
        assertTrue(out.contains("    location /y {\n        index a.html;\n    }"), out);
    }

    @Test
    void replacementsAreLiteralOrRegex() {
        List<NginxTextReplacement> literal = List.of(new NginxTextReplacement("/a.", "/b."));
        assertEquals("x /b. /b. /ax", NginxTextPatchUtil.applyTextReplacements("x /a. /a. /ax", NginxTextPatchMode.LITERAL, literal));
        List<NginxTextReplacement> regex = List.of(new NginxTextReplacement("/a.", "/b."));
        assertEquals("x /b. /b. /b.", NginxTextPatchUtil.applyTextReplacements("x /a. /a. /ax", NginxTextPatchMode.REGEX, regex));
        assertTrue(NginxTextPatchUtil.equalsIgnoreLineSeparators("a\r\nb\r\n", "a\nb\n"));
    }

    @Test
    void onlyStaticLocationBlocksAreAccepted() {
        assertEquals("    location /help {\n        try_files $uri /help/index.html;\n    }\n\n",
                NginxLocationBlockNormalizer.normalize("location /help/ { try_files $uri /help/index.html; }"));
        for (String rejected : new String[]{"location /x { proxy_pass http://a; }", "location / { index a.html; }",
                "location /a/../b { index a.html; }", "location /a { location /b { index a.html; } }", "index a.html;"}) {
            assertThrows(IllegalArgumentException.class, () -> NginxLocationBlockNormalizer.normalize(rejected), rejected);
        }
    }

    @Test
    void ruleResourcesAreValidated() {
        IllegalArgumentException noMode = assertThrows(IllegalArgumentException.class,
                () -> NginxRuleLoader.loadFromResource("hotswap/a_rule_no_mode.json"));
        assertTrue(noMode.getMessage().contains("textPatchMode"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> NginxRuleLoader.loadFromResource("hotswap/a_none.json"))
                .getMessage().contains("未找到规则资源"));
    }
}
