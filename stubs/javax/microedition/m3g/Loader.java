// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
// It reads the part of the M3G file format that the game's models use: uncompressed sections
// holding the Header, Group, World and Camera objects.
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.Adler32;

public class Loader {

    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };
    private static final int HEADER = 0, CAMERA = 5, GROUP = 9, WORLD = 22;

    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();
    private byte[] data;
    private int pos;

    /** Loads a resource such as "/unit01.m3g"; returns the objects no other object refers to. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        DataInputStream din = new DataInputStream(in);
        byte[] id = new byte[IDENTIFIER.length];
        din.readFully(id);
        for (int i = 0; i < id.length; i++) {
            if (id[i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file: " + name);
            }
        }
        Loader loader = new Loader();
        loader.objects.addElement(null);
        int b;
        while ((b = din.read()) != -1) {
            byte[] head = new byte[9];
            head[0] = (byte) b;
            din.readFully(head, 1, 8);
            loader.data = head;
            loader.pos = 1;
            int total = loader.readInt();
            int length = loader.readInt();
            if (b != 0 || total != length + 13) {
                throw new IOException("unsupported section in " + name);
            }
            byte[] section = new byte[length + 4];
            din.readFully(section);
            Adler32 checksum = new Adler32();
            checksum.update(head);
            checksum.update(section, 0, length);
            loader.data = section;
            loader.pos = length;
            if ((int) checksum.getValue() != loader.readInt()) {
                throw new IOException("bad checksum in " + name);
            }
            loader.pos = 0;
            while (loader.pos < length) {
                loader.readObject();
            }
        }
        Vector roots = new Vector();
        for (int i = 2; i < loader.objects.size(); i++) {
            Object o = loader.objects.elementAt(i);
            if (!loader.referenced.contains(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readObject() throws IOException {
        int type = readByte();
        int length = readInt();
        int end = pos + length;
        Object3D object;
        switch (type) {
            case HEADER:
                if (readByte() != 1 || readByte() != 0) {
                    throw new IOException("unsupported M3G version");
                }
                object = null;
                break;
            case CAMERA:
                Camera camera = new Camera();
                readNode(camera);
                int projection = readByte();
                if (projection == Camera.GENERIC) {
                    Transform t = new Transform();
                    readMatrix(t);
                    camera.setGeneric(t);
                } else {
                    // In this stub every projection type other than GENERIC becomes a perspective
                    // camera, while M3G's Loader keeps a PARALLEL camera parallel.
                    camera.setPerspective(readFloat(), readFloat(), readFloat(), readFloat());
                }
                object = camera;
                break;
            case GROUP:
                object = new Group();
                readGroup((Group) object);
                break;
            case WORLD:
                World world = new World();
                readGroup(world);
                world.setActiveCamera((Camera) reference());
                world.setBackground((Background) reference());
                object = world;
                break;
            default:
                throw new IOException("unsupported M3G object type " + type);
        }
        pos = end;
        objects.addElement(object);
    }

    private void readObject3D(Object3D object) throws IOException {
        object.userID = readInt();
        int tracks = readInt();
        // In this stub animation tracks are skipped and user parameters discarded, whereas M3G
        // binds the tracks to the object and keeps the parameters in a Hashtable as its user
        // object.
        pos += 4 * tracks;
        int parameters = readInt();
        for (int i = 0; i < parameters; i++) {
            readInt();
            pos += readInt();
        }
    }

    private void readNode(Node node) throws IOException {
        readObject3D(node);
        if (readByte() != 0) {
            node.setTranslation(readFloat(), readFloat(), readFloat());
            node.setScale(readFloat(), readFloat(), readFloat());
            node.orientationAngle = readFloat();
            for (int i = 0; i < 3; i++) {
                node.orientationAxis[i] = readFloat();
            }
        }
        if (readByte() != 0) {
            readMatrix(node.matrix);
        }
        node.setRenderingEnable(readByte() != 0);
        // Picking, alpha factor and scope are read past and not applied here, unlike M3G, which
        // sets them on the node.
        pos += 1 + 1 + 4;                     // picking, alpha factor, scope
        if (readByte() != 0) {
            // Alignment targets and references are skipped, so nodes load with no alignment,
            // whereas M3G applies them.
            pos += 2 + 4 + 4;                 // alignment targets and references
        }
    }

    private void readGroup(Group group) throws IOException {
        readNode(group);
        int count = readInt();
        for (int i = 0; i < count; i++) {
            group.addChild((Node) reference());
        }
    }

    private Object3D reference() throws IOException {
        int index = readInt();
        if (index == 0) {
            return null;
        }
        if (index >= objects.size() || objects.elementAt(index) == null) {
            throw new IOException("bad object reference " + index);
        }
        Object3D object = (Object3D) objects.elementAt(index);
        referenced.addElement(object);
        return object;
    }

    private void readMatrix(Transform t) {
        for (int i = 0; i < 16; i++) {
            t.m[i] = readFloat();
        }
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readInt() {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private float readFloat() {
        return Float.intBitsToFloat(readInt());
    }
}
