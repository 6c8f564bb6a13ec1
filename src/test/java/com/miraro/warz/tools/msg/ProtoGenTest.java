/*
 * Each test builds a throwaway MsgPath in a temporary folder, calls ProtoGen.main with an output
 * folder, the base package com.demo, that MsgPath and a language, and then checks the generated
 * files. The msgPath and out fields are set by layMsgPath, so it must run before source, run or
 * read. Every test ends by checking that protol/server holds only options.proto, whether the run
 * succeeded or threw. The java test also compiles the output with the system compiler and calls
 * the generated MsgHandler through a class loader.
 */
package com.miraro.warz.tools.msg;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs ProtoGen.main on a MsgPath laid out in a temporary folder: this repository's templates and
 * options.proto, the protoc on the PATH, and a few sources.
 */
public class ProtoGenTest {

    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so each test's
     * newFolder("msg") and newFolder("out") never clash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until layMsgPath runs; source, run and read all resolve against these two paths.
     */
    private Path msgPath;
    private Path out;

    private void layMsgPath() throws IOException {
        msgPath = tmp.newFolder("msg").toPath();
        out = tmp.newFolder("out").toPath();
        Path server = Files.createDirectories(msgPath.resolve("protol/server"));
        // Paths.get with relative paths resolves against the JVM working directory, so the test
        // only finds options.proto and the templates when run from the repository root.
        Files.copy(Paths.get("protol/server/options.proto"), server.resolve("options.proto"));
        Path templates = Files.createDirectories(msgPath.resolve("templates"));
        for (String name : new String[]{"MsgUtil.ftl", "MsgHandler.ftl", "MsgTable.ftl"}) {
            Files.copy(Paths.get("templates", name), templates.resolve(name));
        }
        // Walks the PATH entries in order and links the first executable named exactly protoc; a
        // protoc.exe never matches, and an unset PATH throws NullPointerException from split.
        Path protoc = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                .map(dir -> Paths.get(dir, "protoc")).filter(Files::isExecutable).findFirst()
                .orElseThrow(() -> new AssertionError("protoc is not on the PATH"));
        Files.createSymbolicLink(msgPath.resolve("protoc"), protoc);
        // Pos, Note and Ignored carry no msg_id or sit in a file without the g_s_ prefix;
        // LoginResp is declared before LoginReq so the id order in the output is really tested.
        source("g_s_def.proto", "message Pos { int32 x = 1; int32 y = 2; }\n");
        source("g_s_login.proto", "message LoginResp { option (msg_id) = 1002; int32 code = 1; }\n"
                + "message LoginReq { option (msg_id) = 1001; string token = 1; }\n"
                + "message Note { string text = 1; }\n");
        source("g_s_world_map_march.proto", "message MarchReq { option (msg_id) = 999; Pos to = 1; }\n");
        source("bad_name.proto", "message Ignored { option (msg_id) = 3001; }\n");
    }

    /**
     * Writes straight into protol, not protol/server, and replaces any file of the same name.
     */
    private void source(String name, String text) throws IOException {
        Files.write(msgPath.resolve("protol").resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private void run(String language) throws Exception {
        // Argument order is output folder, base package, MsgPath, language.
        ProtoGen.main(new String[]{out.toString(), "com.demo", msgPath.toString(), language});
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(out.resolve(path)), StandardCharsets.UTF_8);
    }

    /**
     * Each part's first occurrence must come strictly after the previous one's; a missing part
     * gives -1, which never exceeds at, so it fails too. For "a b" with parts "a","b": 0 > -1,
     * then 2 > 0.
     */
    private static void assertInOrder(String text, String... parts) {
        int at = -1;
        for (String part : parts) {
            int next = text.indexOf(part);
            assertTrue(text, next > at);
            at = next;
        }
    }

    private void assertServerHoldsOnlyOptions() {
        // A single-entry array makes the check exact despite File.list's unspecified order; a
        // missing directory gives null and fails.
        assertArrayEquals(new String[]{"options.proto"}, msgPath.resolve("protol/server").toFile().list());
    }

    @Test
    public void javaJobWritesIdsHandlerAndCompilingClasses() throws Exception {
        layMsgPath();
        // The expected module for this file is com.demo.world.citywall, lower-cased and split on
        // underscores after g_s_.
        source("g_s_world_cityWall.proto", "message WallReq { option (msg_id) = 2001; }\n");
        run("java");

        String ids = read("com/demo/msg/MsgIds.java");
        // Ids are expected in ascending order, 999 first, although the login file declares 1002
        // before 1001.
        assertInOrder(ids, "int MarchReq = 999;", "int LoginReq = 1001;", "int LoginResp = 1002;");
        assertServerHoldsOnlyOptions();

        List<String> sources;
        // Files.walk holds an open directory stream, so try-with-resources closes it.
        try (Stream<Path> files = Files.walk(out)) {
            sources = files.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        // Locates the protobuf jar the test itself runs on, so the generated sources compile
        // against that same runtime.
        String protobufJar = Paths.get(Message.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        File classes = tmp.newFolder("classes");
        List<String> args = new ArrayList<>(Arrays.asList("-cp", protobufJar, "-d", classes.getPath()));
        args.addAll(sources);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams mean the compiler reads and writes the standard ones; 0 means every source
        // compiled.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));

        // The test's own loader is the parent, so protobuf classes resolve from it rather than
        // from the classes folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, getClass().getClassLoader())) {
            Class<?> handler = loader.loadClass("com.demo.msg.MsgHandler");
            assertEquals("com.demo.world.map.march", handler.getMethod("module", int.class).invoke(null, 999));
            assertEquals("com.demo.login", handler.getMethod("module", int.class).invoke(null, 1001));
            assertEquals("com.demo.world.citywall", handler.getMethod("module", int.class).invoke(null, 2001));
            // An empty byte array parses into a message with all default values; the expected
            // class MsgLogin$LoginResp shows the outer class name built from the file's last name
            // segment.
            Object message = handler.getMethod("parse", int.class, byte[].class).invoke(null, 1002, new byte[0]);
            assertEquals("com.demo.msg.MsgLogin$LoginResp", message.getClass().getName());
        }
    }

    @Test
    public void leavesOutShortNamesMessagesWithoutIdAndStaleDesc() throws Exception {
        layMsgPath();
        // Builds a descriptor set by hand whose Stale message carries its option only as an
        // unknown varint field, then drops it into protol/server as a leftover MsgStale.desc.
        UnknownFieldSet staleId = UnknownFieldSet.newBuilder()
                .addField(50001, UnknownFieldSet.Field.newBuilder().addVarint(4001).build()).build();
        DescriptorProtos.FileDescriptorSet stale = DescriptorProtos.FileDescriptorSet.newBuilder()
                .addFile(DescriptorProtos.FileDescriptorProto.newBuilder().setName("MsgStale.proto")
                        .addMessageType(DescriptorProtos.DescriptorProto.newBuilder().setName("Stale")
                                .setOptions(DescriptorProtos.MessageOptions.newBuilder().setUnknownFields(staleId))))
                .build();
        Files.write(msgPath.resolve("protol/server/MsgStale.desc"), stale.toByteArray());
        run("java");

        String ids = read("com/demo/msg/MsgIds.java");
        assertTrue(ids, ids.contains("LoginReq"));
        for (String leftOut : new String[]{"Ignored", "Pos", "Note", "Stale"}) {
            assertFalse(ids, ids.contains(leftOut));
        }
        assertServerHoldsOnlyOptions();
    }

    @Test
    public void cppAndProtocErrorsStopTheRunAndCopiesRemoved() throws Exception {
        layMsgPath();
        // The c++ run must fail with this exact message and still leave only options.proto behind.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("c++"));
        assertEquals("Unsupport proto type!", e.getMessage());
        assertServerHoldsOnlyOptions();

        // A field with no number is a syntax error, so protoc fails and the run must throw.
        source("g_s_broken.proto", "message Broken { int32 x = ; }\n");
        e = assertThrows(RuntimeException.class, () -> run("java"));
        assertEquals("gen desc file error.", e.getMessage());
        assertServerHoldsOnlyOptions();
    }

    @Test
    public void luaJobWritesTableAndOneDescriptorSetPerProto() throws Exception {
        layMsgPath();
        // options.proto is moved up into protol, yet the final check still expects it in
        // protol/server after the lua run.
        Files.move(msgPath.resolve("protol/server/options.proto"), msgPath.resolve("protol/options.proto"));
        run("lua");

        String table = read("MsgTable.lua");
        assertInOrder(table, "[999] = \"MarchReq\",", "[1001] = \"LoginReq\",", "[1002] = \"LoginResp\",");
        assertServerHoldsOnlyOptions();

        // One .pb descriptor set is expected per proto, named Msg plus the last name segment, with
        // options.pb among them.
        assertTrue(Files.exists(out.resolve("MsgDef.pb")) && Files.exists(out.resolve("MsgMarch.pb")) && Files.exists(out.resolve("options.pb")));
        DescriptorProtos.FileDescriptorProto login = DescriptorProtos.FileDescriptorSet
                .parseFrom(Files.readAllBytes(out.resolve("MsgLogin.pb"))).getFile(0);
        assertEquals("", login.getPackage());
        // The copied proto is expected to have no package and to keep its messages in source
        // order, including Note without an id.
        assertEquals(Arrays.asList("LoginResp", "LoginReq", "Note"),
                login.getMessageTypeList().stream().map(DescriptorProtos.DescriptorProto::getName).collect(Collectors.toList()));
    }
}
