package unnamed;

/**
 * A base class for screens that hold a menu.
 *
 */
public abstract class MenuScreen extends Widget {

    /** The menu. */
    private MenuList menu;


    // Constructors/Finalizer.
    /**
     * Creates a new <code>MenuScreen</code> shown on a host canvas.
     *
     */
    public MenuScreen(BaseCanvas host) {
        super(host, false, true);
    }


    // Overriden instance methods.
    /**
     * Returns whether the screen is active and its menu
     * is not shown.
     *
     * @return whether the screen receives user input
     */
    public final synchronized boolean isActive() {
        // The screen takes input only while its menu is closed.
        if (super.isActive()) {
            MenuList menu = getMenu();
            return ((menu != null) ? !menu.isShown() : true);
        }
        return false;
    }

    public void onSizeChanged(boolean widthChanged, boolean heightChanged) {
        super.onSizeChanged(widthChanged, heightChanged);

        MenuList menu = getMenu();
        if (menu != null) {
            menu.onSizeChanged(widthChanged, heightChanged);
        }
    }

    public void setLanguage(String language) {
        super.setLanguage(language);
        MenuList menu = getMenu();
        if (menu != null) {
            menu.setLanguage(language);
        }
    }

    public boolean handleKeyEvent(KeyInfo key, int type) {
        if (super.handleAction(key, type))
            return true;

        MenuList menu = getMenu();
        // This implementation never returns null, because getMenu creates the menu on first use.
        if (menu == null)
            return false;

        /* If the menu is visible,
         * notifies the menu.
         */
        if (menu.isShown() && menu.handleKey(key, type)) {
            return true;
        } else if (menu.hasItems() && (isRtl() ? key.isSoftKey2() : key.isSoftKey1())) {
            if (menu.isShown())
                menu.close();
            else
                menu.open();
            return true;
        } else if (menu.hasHeader() && (isRtl() ? key.isSoftKey1() : key.isSoftKey2())) {
            menu.activateHeader();
            return true;
        } else if (menu.isShown() && key.isSoftKey3()) {
            menu.close();
            return true;
        }
        return false;
    }

    public boolean handlePointer(int x, int y, int type) {
        if (super.handlePointer(x, y, type)) return true;

        MenuList menu = getMenu();
        if (menu == null) {
            return false;
        } else if (menu.isShown() && menu.handlePointer(x, y, type)) {
            return true;
        } else {
            return false;
        }
    }


    // Protected getters.
    /**
     * @return the Menu
     */
    protected synchronized MenuList getMenu() {
        // Created lazily on first request; the host is notified only once per screen.
        if (this.menu == null) {
            this.menu = new MenuList(this);
            getHost().onMenuCreated(this.menu);
        }
        return this.menu;
    }

    /**
     * @return the x
     */
    protected final int getX() {
        return 0;
    }

    /**
     * @return the y
     */
    protected final int getY() {
        // The screen fills the host's list area: full width, starting at the list top.
        return getHost().getListTop();
    }

    /**
     * @return the width
     */
    protected final int getWidth() {
        return getHost().getWidth();
    }

    /**
     * @return the height
     */
    protected final int getHeight() {
        return getHost().getListHeight();
    }


    // Protected instance methods.
    protected final void refreshSoftKeys(boolean flush) {
        // Creates the menu if none exists yet, so the host always gets a menu.
        getHost().refreshSoftKeys(getMenu(), flush);
    }

    protected final void drawDecorations() {
        MenuList menu = getMenu();
        // Hides the menu and creates it first if needed.
        if (menu != null) menu.setVisible(false);
    }
}
