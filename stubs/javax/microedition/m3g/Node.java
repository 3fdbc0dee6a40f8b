// Stand-in for the M3G API (JSR 184), which no registry serves: only the members the game calls.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /**
     * Sets transform to the matrix that maps this node's coordinates into target's. Returns false
     * when the two nodes share no ancestor.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        Transform toRoot = new Transform();
        Transform targetToRoot = new Transform();
        if (rootOf(this, toRoot) != rootOf(target, targetToRoot)) {
            return false;
        }
        targetToRoot.invert();
        targetToRoot.postMultiply(toRoot);
        transform.set(targetToRoot);
        return true;
    }

    /** Returns the root above node and sets toRoot to the node's transform into the root's parent space. */
    private static Node rootOf(Node node, Transform toRoot) {
        Transform composite = new Transform();
        Node root = node;
        for (Node n = node; n != null; n = n.parent) {
            n.getCompositeTransform(composite);
            composite.postMultiply(toRoot);
            toRoot.set(composite);
            root = n;
        }
        return root;
    }

    void copyInto(Object3D copy) {
        super.copyInto(copy);
        ((Node) copy).renderingEnabled = renderingEnabled;
    }
}
