package weaver.monitor.rule.common.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.maven.model.Dependency;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class JarToPomUpdaterTest {
    private static final String POM = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\"><modelVersion>4.0.0</modelVersion>"
            + "<groupId>c</groupId><artifactId>c</artifactId><version>1</version><dependencies>%s</dependencies></project>";
    private static final String FOO = "<dependency><groupId>com.a</groupId><artifactId>foo</artifactId><version>%s</version></dependency>";

    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void addedJarUpdatesThePomAndIsPackagedAsARepository() throws Exception {
        File work = InstallRecordFixture.root("c_cicd");
        File zip = new File(work, "repo.zip");
        // 读取于 JarToPomUpdater 初始化时
        write(new File(ConfigPath.CONFIG_PATH, "cicd.properties"), "mavenRepositoryZipPath=" + zip.getAbsolutePath()
                + "\nscriptFilePath=" + new File(work, "deploy.sh").getAbsolutePath()
                + "\nsecPomFilePath=" + new File(work, "sec-pom.xml").getAbsolutePath() + "\n");
        File pom = new File(work, "pom.xml");
        // 项目自己的依赖在 dependencyManagement 之后
        write(pom, String.format(POM, String.format(FOO, "1.0"))
                .replace("<dependencies>", "<dependencyManagement><dependencies></dependencies></dependencyManagement><dependencies>"));
        File parent = new File(work, "parent.xml");
        write(parent, String.format(POM, String.format(FOO, "1.1")));
        String install = InstallRecordFixture.root("c_secondev").getAbsolutePath();
        write(new File(install, "webapps/ROOT/WEB-INF/lib/foo-1.2.jar"), "jar");
        InstallRecordFixture.task("c_t22", "micro", "normal");
        InstallRecordFixture.server("c_t22", "E10_MICRO", "weaver-secondev-service", install, null);

        JsonResponse response = rest.postForObject("/parsePomFile.json", Map.of("gitPomFilePath", pom.getAbsolutePath(),
                "parentPomFilePath", parent.getAbsolutePath(), "delJarLines", List.of(), "addFileLines", List.of("lib/foo-1.2.jar"),
                "jarOutputType", "MAVEN_REPOSITORY_ZIP"), JsonResponse.class);
        assertTrue(response.isSuccess(), String.valueOf(response.getData()));
        List<Dependency> foo = JarToPomUpdater.getDependencyByArtifactId(pom.getAbsolutePath(), "foo");
        assertEquals(1, foo.size());
        assertEquals("1.2", foo.get(0).getVersion());
        try (ZipFile repository = new ZipFile(zip)) {
            Set<String> names = repository.stream().map(e -> e.getName()).collect(Collectors.toSet());
            for (String name : new String[]{"foo-1.2.jar", "foo-1.2.pom", "foo-1.2.jar.md5", "foo-1.2.jar.sha1", "foo-1.2.pom.md5", "foo-1.2.pom.sha1"}) {
                assertTrue(names.contains("com/a/foo/1.2/" + name), names.toString());
            }
        }
    }

    @Test
    void localConfigFileGuard() {
        for (String bad : new String[]{"con.txt", "a/b", "a.", " a", "..", "a:b"}) {
            assertThrows(IllegalArgumentException.class, () -> LocalConfigFileGuard.requireSafeDataId(bad), bad);
        }
        assertEquals("a.properties", LocalConfigFileGuard.requireSafeDataId("a.properties"));
        assertEquals("COM0.txt", LocalConfigFileGuard.requireSafeDataId("COM0.txt"));
        assertThrows(IllegalArgumentException.class, () -> LocalConfigFileGuard.requireSafePropertiesContent("#x\n"));
        assertThrows(IllegalArgumentException.class, () -> LocalConfigFileGuard.requireSafePropertiesContent("a=\\u00zz"));
        assertEquals("k=v", LocalConfigFileGuard.requireSafePropertiesContent("k=v"));
        assertThrows(IllegalArgumentException.class, () -> LocalConfigFileGuard.requireExistingConfigFile("a.properties", false));
        assertFalse(LocalConfigFileGuard.requireExistingConfigFile("a.properties", true).isEmpty());
    }
}
