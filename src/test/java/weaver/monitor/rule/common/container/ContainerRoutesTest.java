package weaver.monitor.rule.common.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.ContainerUtil;

/**
 * Image build and publish through the docker stand-in (stubs/bin/docker) and its registry stand-in
 * (target/docker-stub/registries/&lt;host&gt;), and the second-dev service pushed with JGit to a local bare repository.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ContainerRoutesTest {
    private static final String REGISTRY = "d-reg.local:5000";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private final File root = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_container");
    private final File registry = new File("target/docker-stub/registries/" + REGISTRY);

    @AfterEach
    void clean() throws Exception {
        jdbcTemplate.update("delete from server_info where id in ('d_img', 'd_sec')");
        jdbcTemplate.update("delete from micro_server where id in ('d_img', 'd_sec')");
        Files.deleteIfExists(new File(ConfigPath.UPGRADE_SETTING).toPath());
        Files.deleteIfExists(new File(ConfigPath.DOCKER_CONFIG_PATH).toPath());
    }

    private JsonResponse making(List<String> serverIds) {
        return rest.postForObject("/makingImages.json", Map.of("serverIds", serverIds, "targetPage", "d_page"), JsonResponse.class);
    }

    @Test
    void imagesAreBuiltAndPushedAndSecondDevIsPushedToGit() throws Exception {
        assertTrue(((Map<?, ?>) making(List.of("d_img")).getData()).isEmpty(), "no container deploy, nothing built");
        write(new File(ConfigPath.UPGRADE_SETTING), "containerType=docker\n");
        assertTrue(ContainerUtil.isContainerDeploy());

        File bare = new File(root, "secondev.git");
        seedRepository(bare);
        write(new File(ConfigPath.DOCKER_CONFIG_PATH), "imageRepository=" + REGISTRY + "\nuser=d_user\npassword=d_pw\n"
                + "enableSecondDevCICD=1\nsecondDevGitUrl=" + bare.toURI() + "\nsecondDevGitBranch=main\ngitUsername=d\ngitPassword=d\n");
        registry.mkdirs();
        write(new File(registry, "users"), "d_user:d_pw\n");
        // base images the Dockerfiles are made from
        File base = new File(root, "base");
        write(new File(base, "Dockerfile"), "FROM scratch\n");
        for (String image : new String[]{"d-base/tengine:1", "d-base/jdk:8", "d-base/e-monitor-robot:1"}) {
            assertTrue(CommandUtil.execSystemCommandWithResult("docker build -t " + image + " .", base.getPath()).isSuccess());
        }
        FileUtils.deleteDirectory(new File(ConfigPath.DOCKER_FILE_PATH));
        FileUtils.deleteDirectory(new File(ConfigPath.GIT_PUSH));

        server("d_img", "d-img", "d-img.war");
        server("d_sec", "weaver-secondev-service", "weaver-secondev-service.war");
        JsonResponse res = making(List.of("d_img", "d_sec"));
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        String image = (String) ((Map<?, ?>) res.getData()).get("d-img");
        assertTrue(image.matches(REGISTRY + "/d-img:\\d{12}"), image);
        String pushed = Files.readString(new File(registry, "images.tsv").toPath());
        assertTrue(pushed.contains(REGISTRY + "/d-img\t" + image.substring(image.lastIndexOf(':') + 1)), pushed);
        assertTrue(Files.readString(new File(ConfigPath.DOCKER_FILE_PATH, "Dockerfile-war/Dockerfile").toPath()).startsWith("FROM d-base/e-monitor-robot:1"));

        try (Git git = Git.open(bare)) {
            Repository repo = git.getRepository();
            assertEquals(2, count(git.log().call()));
            assertNotNull(TreeWalk.forPath(repo, "src/main/resources/app.properties", repo.parseCommit(repo.resolve("main")).getTree()));
        }
    }

    @Test
    void aRefusedRegistryLoginStopsTheBuild() throws Exception {
        write(new File(ConfigPath.UPGRADE_SETTING), "containerType=docker\n");
        write(new File(ConfigPath.DOCKER_CONFIG_PATH), "imageRepository=" + REGISTRY + "\nuser=d_user\npassword=d_bad\n");
        registry.mkdirs();
        write(new File(registry, "users"), "d_user:d_pw\n");
        JsonResponse res = making(List.of("d_img"));
        assertFalse(res.isSuccess());
        assertEquals("无法登陆镜像库，请检查账户密码是否正确", res.getData());
        assertTrue(ContainerUtil.isVersionGreaterThanOrEqual("1.10", "1.9"));
        assertFalse(ContainerUtil.isVersionGreaterThanOrEqual("1.9", "1.10"));
    }

    private void server(String id, String name, String packageName) throws Exception {
        File install = new File(root, name);
        write(new File(install, "webapps/ROOT/WEB-INF/classes/app.properties"), "a=1\n");
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,server_type,server_port,install_path,server_dir,ENABLE) values (?,?,?,'E10_MICRO','8080',?,?,'1')",
                id, MachineInfoManager.getInstance().getLocalMachine().getId(), name, install.getPath(), install.getPath());
        jdbcTemplate.update("insert into micro_server(id, server_name, product_name, package_name, task_id) values (?, ?, ?, ?, 'd_task')", id, name, name, packageName);
    }

    private static void seedRepository(File bare) throws Exception {
        FileUtils.deleteDirectory(bare);
        Git.init().setBare(true).setInitialBranch("main").setDirectory(bare).call().close();
        File work = new File(bare.getParentFile(), "seed");
        FileUtils.deleteDirectory(work);
        try (Git git = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(work).call()) {
            write(new File(work, "pom.xml"), "<project/>\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("seed").setAuthor("d", "d@d").setCommitter("d", "d@d").call();
            git.push().setRemote("origin").add("HEAD:refs/heads/main").call();
        }
    }

    private static int count(Iterable<?> items) {
        int n = 0;
        for (Object ignored : items) {
            n++;
        }
        return n;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
