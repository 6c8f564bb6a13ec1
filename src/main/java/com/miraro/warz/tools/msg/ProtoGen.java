/*
 * Turns a directory of .proto sources into generated message code for Java or Lua. The sources are
 * copied into the server subdirectory under new names, with syntax, import and, except for Lua,
 * package lines added at the top. protoc then writes a descriptor set for each copy. The
 * descriptors are read for message ids taken from a custom message option, and these feed
 * FreeMarker templates. Java output then gets protoc's Java classes, and Lua output gets .pb
 * descriptor sets. gen fixes this order, and in its finally step deletes the copied protos, except
 * options.proto, and the .desc files it recorded.
 */
package com.miraro.warz.tools.msg;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.UnknownFieldSet;
import com.miraro.warz.tools.support.FileExtFilter;
import com.miraro.warz.tools.support.SystemUtils;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProtoGen {

    /**
     * Root directory holding the protoc binary, the protol sources and the templates; every
     * working path is built by plain string concatenation of this root with the constants below.
     */
    private String protocolsPath;
    private static final String PROTO_PATH = "/protol/";
    private static final String SERVER_PATH = "/server/";
    private static final String TEMPLATE_PATH = "/templates/";

    private final String OUTPUT_PATH;
    private final String OUTPUT_PACKAGE;

    /**
     * Copied proto files in the server directory, in listing order; each is passed to protoc, and
     * clear deletes all but options.proto.
     */
    private List<File> protoFileList = new ArrayList<>();
    /**
     * Descriptor files written by genProtoDesc, recorded only after protoc succeeded, so that
     * clear can remove them.
     */
    private List<File> descFileList = new ArrayList<>();
    /**
     * Accumulates across every .desc file read and is never reset, so a second gen on the same
     * instance would hold earlier entries too.
     */
    private List<MessageInfo> messageInfos = new ArrayList<>();
    protected String pageEncoding = "UTF-8";
    /**
     * Null when the fourth argument matches no Language name; genMsgUtil then switches on null,
     * which throws NullPointerException after the descriptors were already built.
     */
    protected Language type;

    /**
     * Lower-cased last name segment mapped to the dotted middle segments, e.g.
     * "x_y_a_b_item.proto" gives key "item" and value "a.b".
     */
    private Map<String, String> pkg = new HashMap<String, String>();

    /**
     * With any argument count other than four, prints the usage and carries on with built-in
     * defaults rather than stopping; the log file property is set before any work starts.
     */
    public static void main(String[] args) throws Exception {
        if (args == null || args.length != 4) {
            System.out.println("Usage: [GenPath] [PackageName] [MsgPath] [Language]");
            args = new String[]{"./", "com.elex.cok.gameengine", "./","java"};
            System.out.println("args error, use the default value. default: " + String.join(" ", args));
        }
        System.out.println(args[0] + " " + args[1] + " " + args[2]+ " " + args[3]);
        System.setProperty("logFileName", "protoGen");

        ProtoGen protoGen = new ProtoGen(args[0], args[1],args[2], args[3]);
        protoGen.gen();
    }

    /**
     * The type text goes through Language.nameOf, so "java" gives JAVA and "Java" gives null.
     */
    public ProtoGen(String outputPath, String outputPackage, String protocolsPath, String type) {
        this.OUTPUT_PATH = outputPath;
        this.OUTPUT_PACKAGE = outputPackage;
        this.protocolsPath = protocolsPath;
        this.type = Language.nameOf(type);
    }

    /**
     * Stale .desc files are removed first because genServerUtil and genClientUtil list the
     * directory instead of using descFileList; the finally block removes the copies even when
     * protoc fails.
     */
    public void gen() throws Exception {
        clearDescFile();
        try {
            processProtoFile();
            genProtoDesc();
            genMsgUtil();
        } finally {
            clear();
        }
    }

    /**
     * listFiles returns null when the server directory does not exist, in which case nothing is
     * deleted.
     */
    private void clearDescFile() {
        File file = new File(protocolsPath + PROTO_PATH + SERVER_PATH);
        File[] files = file.listFiles(new FileExtFilter(".desc"));
        if(files != null) {
            for (File file1 : files) {
                file1.delete();
            }
        }
    }

    /**
     * A source name needs at least three underscore segments, and its last segment becomes the
     * copy's name: "a_b_item.proto" becomes "MsgItem.proto", and "a_b_def.proto" becomes
     * "MsgDef.proto".
     */
    private void processProtoFile() throws IOException {
        File dir = new File(protocolsPath + PROTO_PATH);
        File[] files = dir.listFiles(new FileExtFilter(".proto"));
        // Also raised when the path exists but is not a directory, since listFiles returns null
        // then too.
        if (files == null) throw new FileNotFoundException(dir.getPath());
        boolean hasOption = false;
        for (File file : files) {
            String name = file.getName();
            // options.proto is copied as it is into the server directory, where protoc finds the
            // imports, and clear() leaves it there.
            if (name.equals("options.proto")) {
                File newFile = new File(file.getParent() + SERVER_PATH, name);
                fileCopy(file, newFile, new String[0]);
                protoFileList.add(newFile);
                hasOption = true;
                continue;
            }
            String[] temp = name.split("_");
            if (temp.length<3){
                System.out.println("ignore:"+file.getPath());
                continue;
            }
            name = temp[temp.length-1];
            if (temp.length>3) {
                StringBuilder pb = new StringBuilder();
                for (int i = 2; i < temp.length - 1; i++) {
                    if (pb.length() != 0) pb.append(".");
                    pb.append(temp[i]);
                }
                pkg.put(name.replaceAll(".proto", "").toLowerCase(), pb.toString());
            }
            StringBuilder className = new StringBuilder(name);
            // Only the first character is upper-cased: "item.proto" becomes "Item.proto", and the
            // rest keeps its case.
            className.setCharAt(0,Character.toUpperCase(className.charAt(0)));
            name = "Msg"+className.toString();
            File newFile = new File(file.getParent() + SERVER_PATH, name);
            System.out.println("newFile:" + newFile);
            // The check reads the third segment, which is the last one only for three-segment
            // names; for "a_b_c_def.proto" it sees "c" and uses the common header.
            if (temp[2].equalsIgnoreCase("def.proto")){
                // Lua copies get no package line; the others get getPackageName("msg"), e.g.
                // "p.msg" for output package "p" when pkg has no "msg" key.
                if (type == Language.LUA){
                    String import4def[] = new String[]{"syntax = \"proto3\";\n", "import \"options.proto\";\n\n"};
                    fileCopy(file, newFile, import4def);
                }else {
                    String import4def[] = new String[]{"syntax = \"proto3\";\n", "import \"options.proto\";\n","package "+getPackageName("msg")+";\n\n"};
                    fileCopy(file, newFile, import4def);
                }
            }else{
                if (type == Language.LUA){
                    // Every non-def copy imports MsgDef.proto, so a def source must be among the
                    // copies for protoc to resolve these files.
                    String importcommon[] = new String[]{"syntax = \"proto3\";\n", "import \"options.proto\";\n","import \"MsgDef.proto\";\n\n"};
                    fileCopy(file, newFile, importcommon);
                }else {
                    String importcommon[] = new String[]{"syntax = \"proto3\";\n", "import \"options.proto\";\n","import \"MsgDef.proto\";\n", "package " + getPackageName("msg") + ";\n\n"};
                    fileCopy(file, newFile, importcommon);
                }
            }

            protoFileList.add(newFile);
        }
        // Without options.proto in the source directory, the copy that clear left in the server
        // directory on an earlier run is compiled instead.
        if (!hasOption) {
            protoFileList.add(new File(protocolsPath + PROTO_PATH + SERVER_PATH, "options.proto"));
        }
    }

    /**
     * Runs protoc once per copied file, in protoFileList order; the first failure throws and stops
     * the rest.
     */
    public void genProtoDesc() throws Exception {
        for (File file : protoFileList) {
            genProtoDesc(file);
        }
    }

    private void genProtoDesc(File file) throws Exception {
        // "MsgItem.proto" gives "MsgItem.desc".
        String descFileName = file.getName().replaceAll(".proto", ".desc");

        StringBuffer cmd = new StringBuffer();
        File protoc = new File(protocolsPath);
        // The protoc binary must sit directly in protocolsPath, named protoc.exe on Windows and
        // protoc elsewhere.
        if (SystemUtils.isWindows()) {
            cmd.append(protoc.getAbsolutePath());
            cmd.append("/protoc.exe");
        } else {
            cmd.append(protoc.getAbsolutePath());
            cmd.append("/protoc");
        }

        // The include path is the server directory, so the added imports resolve only among the
        // copied files and options.proto.
        cmd.append(" -I=").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH);
        cmd.append(" --descriptor_set_out=").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH + descFileName);
        cmd.append(" ").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH + file.getName());

        executeCommand(cmd.toString(), "gen desc file error.");
        descFileList.add(new File(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH + descFileName));
    }


    /**
     * Writes Java sources for each copied file into OUTPUT_PATH, with packages taken from the
     * added package lines.
     */
    public void genProtoClass() throws Exception {
        for (File file : protoFileList) {
                genProtoClass(file);
            }
    }
    public  void genProtoLua() throws Exception {
        for (File file : protoFileList) {
            genProtoLua(file);
        }
    }

    /**
     * Writes each file's descriptor set into OUTPUT_PATH under a .pb name, e.g. "MsgItem.pb",
     * instead of generating Lua source.
     */
    private void genProtoLua(File file) throws Exception{
        StringBuffer cmd = new StringBuffer();
        File protoc = new File(protocolsPath);
        if (SystemUtils.isWindows()) {
            cmd.append(protoc.getAbsolutePath());
            cmd.append("/protoc.exe");
        } else {
            cmd.append(protoc.getAbsolutePath());
            cmd.append("/protoc");
        }

        cmd.append(" -I=").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH);
        cmd.append(" --descriptor_set_out=").append(OUTPUT_PATH + File.separator + file.getName().replace(".proto", ".pb"));
        cmd.append(" ").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH + file.getName());

        executeCommand(cmd.toString(), "gen class error.");
    }

    private void genProtoClass(File file) throws Exception {
        StringBuffer cmd = new StringBuffer();
        File protoc = new File(protocolsPath);
        if (SystemUtils.isWindows()) {
            cmd.append(protoc.getAbsolutePath());
            cmd.append("/protoc.exe");
        } else {
            cmd.append(protoc.getAbsolutePath());
            cmd.append("/protoc");
        }

        cmd.append(" -I=").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH);
        cmd.append(" --java_out=").append(OUTPUT_PATH);
        cmd.append(" ").append(protoc.getAbsolutePath() + PROTO_PATH + SERVER_PATH + file.getName());

        executeCommand(cmd.toString(), "gen class error.");

    }

    /**
     * JAVA renders the templates before running protoc for classes, LUA renders MsgTable.lua
     * before writing the .pb files, and CPP or any other value throws.
     */
    public void genMsgUtil() throws Exception {
        switch (type){
            case JAVA:
                genServerUtil();
                genProtoClass();
                break;
            case CPP:
                throw new RuntimeException("Unsupport proto type!");
            case LUA:
                genClientUtil();
                genProtoLua();
                break;
            default:
                throw new RuntimeException("Unsupport proto type!");
        }

    }

    /**
     * Reads every .desc in the server directory, then renders MsgUtil.ftl into MsgIds.java and
     * MsgHandler.ftl into MsgHandler.java from the same value map. Both land in the directory of
     * getPackageName("msg"), e.g. OUTPUT_PATH/p/msg for package "p.msg".
     */
    private void genServerUtil() throws Exception {
        File dir = new File(protocolsPath + PROTO_PATH + SERVER_PATH);
        File[] files = dir.listFiles(new FileExtFilter(".desc"));
        for (File file : files) {
            getMsgInfo(file);
        }

        Configuration cfg = new Configuration();
        TemplateLoader loader = new FileTemplateLoader(new File(protocolsPath + TEMPLATE_PATH));
        cfg.setTemplateLoader(loader);
        // Templates loaded for the default locale are read as pageEncoding.
        cfg.setEncoding(Locale.getDefault(), pageEncoding);
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("messageInfos", messageInfos);
        valueMap.put("packageName", getPackageName("msg"));

        File filePath = new File(OUTPUT_PATH,getPackageName("msg").replace(".",File.separator));
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        Template template = cfg.getTemplate("MsgUtil.ftl", pageEncoding);
        template.setEncoding(pageEncoding);
        File targetFile = new File(filePath, "MsgIds.java");
        // The target is removed first, although the non-appending stream below would truncate it
        // anyway.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(targetFile, false), pageEncoding)) {
            template.process(valueMap, writer);
        }

        Template template1 = cfg.getTemplate("MsgHandler.ftl", pageEncoding);
        template1.setEncoding(pageEncoding);
        targetFile = new File(filePath, "MsgHandler.java");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(targetFile, false), pageEncoding)) {
            template1.process(valueMap, writer);
        }
    }
    /**
     * Collects ids in the same way but passes only messageInfos, and writes MsgTable.lua straight
     * into OUTPUT_PATH, which is not created here.
     */
    private void genClientUtil() throws Exception {
        File dir = new File(protocolsPath + PROTO_PATH + SERVER_PATH);
        File[] files = dir.listFiles(new FileExtFilter(".desc"));
        for (File file : files) {
            getMsgInfo(file);
        }

        Configuration cfg = new Configuration();
        TemplateLoader loader = new FileTemplateLoader(new File(protocolsPath + TEMPLATE_PATH));
        cfg.setTemplateLoader(loader);
        cfg.setEncoding(Locale.getDefault(), pageEncoding);
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("messageInfos", messageInfos);
        Template template = cfg.getTemplate("MsgTable.ftl", pageEncoding);
        template.setEncoding(pageEncoding);
        File filePath = new File(OUTPUT_PATH);
        File targetFile = new File(filePath, "MsgTable.lua");
        if (targetFile.exists()) {
            targetFile.delete();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(targetFile, false), pageEncoding)) {
            template.process(valueMap, writer);
        }
    }

    /**
     * The descriptor is parsed without an extension registry, so the custom message option arrives
     * as an unknown field whose first varint is taken as the id. If several unknown fields are
     * present, the last one iterated wins. A message with none has a null id and is skipped.
     */
    private void getMsgInfo(File descFile) throws Exception {
        DescriptorProtos.FileDescriptorSet fdSet;
        try (FileInputStream in = new FileInputStream(descFile)) {
            fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(in);
        }

        for (DescriptorProtos.FileDescriptorProto fdp : fdSet.getFileList()) {
            // "MsgItem.proto" gives "MsgItem", so substring(3) below yields "Item", lower-cased to
            // "item", the same key under which processProtoFile stored the subpackage.
            String className = fdp.getName().replaceAll(".proto", "");
            for (DescriptorProtos.DescriptorProto dp : fdp.getMessageTypeList()) {
                DescriptorProtos.MessageOptions options = dp.getOptions();
                if (options != null) {

                    String name = dp.getName();
                    Integer id = null;
                    UnknownFieldSet uf = options.getUnknownFields();
                    for (Map.Entry<Integer, UnknownFieldSet.Field> entry : uf.asMap().entrySet()) {
                        UnknownFieldSet.Field val = entry.getValue();
                        id = (int) val.getVarintList().get(0).longValue();
                    }

                    if (id != null) messageInfos.add(new MessageInfo(id, name, className,getPackageName(className.substring(3).toLowerCase())));
                }
            }
        }
        // Re-sorted after each file, so the list stays ordered by id; the sort is stable, and
        // equal ids are kept, not merged.
        messageInfos.sort(Comparator.comparingInt(MessageInfo::getId));
    }

    /**
     * options.proto stays in the server directory so that a later run without a source copy can
     * still compile it.
     */
    public void clear() {
        for (File file : protoFileList) {
            if (file.getName().equals("options.proto")) {
                continue;
            }
            file.delete();
        }
        for (File file : descFileList) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * A nonzero exit throws failMsg. Stderr is printed first, for exit code 1 only.
     */
    private void executeCommand(String cmd, String failMsg) throws Exception {
        // exec(String) splits the command on whitespace, so none of the paths built into it may
        // contain spaces.
        Process p = Runtime.getRuntime().exec(cmd);
        BufferedReader inBr;
        if (p.waitFor() != 0) {
            if (p.exitValue() == 1)//p.exitValue()==0表示正常结束，1：非正常结束
            {
                inBr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                String line = "";
                while ((line = inBr.readLine()) != null) {
                    System.out.println(line);
                }
                System.out.println();
            }
            throw new RuntimeException(failMsg);
        }
    }

    /**
     * Writes the header lines first and then appends the whole source after them, because out's
     * position has advanced past the header. I/O errors are thrown; errors on closing are printed.
     */
    public void fileCopy(File s,File t,String[] header) throws IOException {
        FileInputStream fi= null;
        FileChannel in = null;
        FileOutputStream fo = null;
        FileChannel out = null;
        try {
            fi = new FileInputStream(s);
            // Opening the output truncates any existing target, so a copy never keeps old content
            // after the header.
            fo = new FileOutputStream(t);
            in = fi.getChannel();//得到对应的文件通道
            out = fo.getChannel();//得到对应的文件通道
            for (String line: header) {
                // getBytes uses the platform default charset, not pageEncoding, for the header
                // lines.
                out.write(ByteBuffer.wrap(line.getBytes()));
            }
            in.transferTo(0,in.size(),out);

        }finally {
            try {
                if (fi != null) fi.close();
                if (in != null) in.close();
                if (fo != null) fo.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * For "item" with pkg mapping it to "a.b" and output package "p", the result is "p.a.b.item";
     * without a mapping it is "p.item".
     */
    private String getPackageName(String name){
        if (pkg.containsKey(name)){
            return OUTPUT_PACKAGE+"."+pkg.get(name)+"."+name;
        }
        return OUTPUT_PACKAGE+"."+name;
    }
}
