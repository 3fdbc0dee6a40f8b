package unnamed;

public interface SpriteTable {
    /**
     * User IDs of the child nodes looked up by Actor via Group.find(id).
     * Index 0=body, 1=head, 2=frontGroup, 3=backGroup, 4=shadowGroup, 5=tailGroup
     */
    public static final int[] nodeIds = {1, 2, 3, 4, 5, 6};

    public static final int[][] spawnTable = {
        {7, 10, 0},
        {7, 10, 1},
        {7, 20, 2},
        {7, 30, 3},
        {7, 30, 4},
        {7, 30, 5}
    };

    public static final int[] tileIndices = {
        0, 3, 3, 3, 3, 3, 1, 2, 3, 3, 3, 4, 5, 6
    };
}
