/*
 * Shows one image on a canvas over a checkerboard background, with zoom, fit-to-screen and panning
 * driven by keys or taps, and an overlay of control icons. Loading a stream sets the image size
 * and buffers, then fitToScreen sizes the image. zoom and panPixels change the scaled size and the
 * pan offsets; computeSteps turns sizes into 12-bit fixed-point sampling steps; updateLayout turns
 * pan into sample start positions, which drawScaled uses during paint. A bit mask, read and
 * written under the object lock and also set from CountdownThread through applyState, decides
 * whether paint draws the image, the controls, or both. releaseResources pops the screen and drops
 * the image and buffers.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片查看画布，支持缩放、适应屏幕、平移，以及按键和触屏控制。
 * 
 * <p>本类继承自 {@link MediaResource}，负责在 MIDP Canvas 上显示一张图片，
 * 支持以下功能：
 * <ul>
 *     <li>从 {@link FileConnection} 或 {@link InputStream} 加载图片</li>
 *     <li>按比例缩放、适应屏幕、按键/触摸平移</li>
 *     <li>以双线性插值绘制缩放后的图片</li>
 *     <li>绘制缩放控制图标和方向箭头</li>
 * </ul>
 */
public final class ImageViewCanvas extends MediaResource {

    /** 控制图标：缩小 */
    private static final Image zoomOutIcon = MiscUtils.loadImage("/media/zo.png");
    /** 控制图标：适应屏幕 */
    private static final Image fitIcon = MiscUtils.loadImage("/media/zf.png");
    /** 控制图标：放大 */
    private static final Image zoomInIcon = MiscUtils.loadImage("/media/zi.png");
    /** 方向箭头：向上 */
    private static final Image scrollUpIcon = MiscUtils.loadImage("/media/nu.png");
    /** 方向箭头：向下 */
    private static final Image scrollDownIcon = MiscUtils.loadImage("/media/nd.png");
    /** 方向箭头：向左 */
    private static final Image scrollLeftIcon = MiscUtils.loadImage("/media/nl.png");
    /** 方向箭头：向右 */
    private static final Image scrollRightIcon = MiscUtils.loadImage("/media/nr.png");

    /** 当前画布状态标志位（由 synchronized 保护）：位1绘制背景与图片，位2绘制控制层 */
    private int state;
    /** 后台定时线程 */
    private CountdownThread timer;

    /** 画布宽度（像素） */
    private int canvasWidth;
    /** 画布高度（像素） */
    private int canvasHeight;
    /** 放大时x方向采样步长的下限 */
    private int zoomLimitX;
    /** 放大时y方向采样步长的下限 */
    private int zoomLimitY;
    /** 缩小时x方向采样步长的上限 */
    private int shrinkLimitX;
    /** 缩小时y方向采样步长的上限 */
    private int shrinkLimitY;

    /** 当前加载的图片 */
    private Image image;
    /** 图片原始宽度 */
    private int imageWidth;
    /** 图片原始高度 */
    private int imageHeight;
    /** 缩放后的图片宽度 */
    private int scaledWidth;
    /** 缩放后的图片高度 */
    private int scaledHeight;

    /** 绘制区在画布中的x偏移量 */
    private int offsetX;
    /** 绘制区在画布中的y偏移量 */
    private int offsetY;
    /** 绘制区域实际可见宽度 */
    private int visibleWidth;
    /** 绘制区域实际可见高度 */
    private int visibleHeight;

    /** 当前缩放比例（浮点） */
    private float scale;
    /** 采样起点x坐标（定点数，低12位为小数） */
    private int srcStartX;
    /** 采样起点y坐标（定点数，低12位为小数） */
    private int srcStartY;
    /** 相对于居中位置的x方向像素偏移 */
    private int panX;
    /** 相对于居中位置的y方向像素偏移 */
    private int panY;

    /** 水平采样起始点在原图中的x坐标（像素） */
    private int srcStartXPixel;
    /** 水平采样区域的总宽度 */
    private int srcSpanWidth;

    /** x方向采样步长（定点数，低12位为小数） */
    private int stepX;
    /** y方向采样步长（定点数，低12位为小数） */
    private int stepY;
    /** x方向半步步长，用于采样时居中修正 */
    private int halfStepX;
    /** y方向半步步长 */
    private int halfStepY;

    /** 读取原图像素的临时缓冲区（两行） */
    private int[] rowBuffer;
    /** 缩放后的单行像素缓冲区 */
    private int[] lineBuffer;

    /**
     * 创建一个未绑定图片的空画布。需调用 {@link #loadFromFile} 或 {@link #loadFromStream}
     * 加载图片后才可正常显示。
     *
     * @param location 图片文件的位置
     */
    public ImageViewCanvas(String location) {
        super(location);
        // Caches the canvas size and zoom-in limits before any image exists; mask 3 turns on both
        // the image layer and the control layer.
        updateSize();
        setState(3);
    }

    /**
     * 从 JSR-75 文件连接加载图片。
     * <p>内部委托给 {@link #loadFromStream(InputStream)}，并在 finally 中关闭连接。
     *
     * @param connection 指向图片文件的 FileConnection
     */
    public final void loadFromFile(FileConnection connection) throws IOException {
        try {
            loadFromStream(connection.openInputStream());
        } finally {
            // Runs in finally, so the connection is released even when opening or decoding the
            // stream throws.
            MiscUtils.closeConnection(connection);
        }
    }

    /**
     * 从输入流加载图片。
     * <p>加载数据后分配行缓冲区并计算缩放限值，在 finally 中关闭输入流，然后更新画布尺寸、
     * 分配单行缓冲区，执行 {@link #fitToScreen()} 和 {@link #startTimer()}。
     *
     * @param stream 图片数据的输入流
     */
    public final void loadFromStream(InputStream stream) throws IOException {
        System.gc();
        try {
            image = Image.createImage(stream);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // Holds two full source rows: drawScaled reads each sampled row and the row below it
            // for bilinear interpolation.
            rowBuffer = new int[imageWidth << 1];
            // Sets the largest step allowed when shrinking to the width in 12-bit fixed point
            // divided by 16, that is width/16 source pixels per screen pixel; a 640-pixel width
            // gives 163840, which is 40.0.
            shrinkLimitX = (imageWidth << 12) >>> 4;
            shrinkLimitY = (imageHeight << 12) >>> 4;
        } finally {
            MiscUtils.closeInputStream(stream);
        }

        // Layout runs only after a successful decode, since a failure leaves through the exception
        // first. The order matters: the canvas size sets the line buffer length, and fitToScreen
        // needs both canvas and image dimensions.
        updateSize();
        allocLineBuffer();
        fitToScreen();
        startTimer();
    }

    /**
     * 画布尺寸变化时触发，重新计算尺寸相关参数并重新限制平移偏移。
     * <p>仅当新尺寸与原尺寸不同时才执行调整。
     *
     * @param width  新的画布宽度
     * @param height 新的画布高度
     */
    protected final void sizeChanged(int width, int height) {
        // Skips all work when the reported size matches the cached one.
        if (width == canvasWidth && height == canvasHeight)
            return;

        updateSize();
        allocLineBuffer();
        // Clamps the existing pan to the limits of the new canvas size before the sample positions
        // are recomputed.
        panPixels(0, 0);
        updateLayout();
    }

    /**
     * 绘制画布内容。
     * <p>状态位1：棋盘格背景和缩放后的图片；状态位2：缩放控制图标、父类叠加层和方向箭头。
     *
     * @param graphics 当前画布的 Graphics 对象
     */
    protected final void paint(Graphics graphics) {
        if (hasFlag(1)) {
            // Makes each square a sixth of the width; (m + n) & 1 alternates the first two palette
            // entries in both directions to form a checkerboard.
            final int pw = canvasWidth / 6;

            for (int y = 0, n = 0; y < canvasHeight; y += pw, n++) {
                for (int x = 0, m = 0; x < canvasWidth; x += pw, m++) {
                    graphics.setColor(Colors.palette[(m + n) & 1]);
                    graphics.fillRect(x, y, pw, pw);
                }
            }

            if (image != null) {
                drawScaled(graphics);
            }
        }

        if (!hasFlag(2))
            return;
        // Shows the zoom-out icon only while another zoom-out step is allowed; 0.9090909 is the
        // reciprocal of 1.1, so one zoom-out step undoes one zoom-in step.
        if (canZoom(0.9090909f)) {
            graphics.drawImage(zoomOutIcon, 5, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        int centerX = canvasWidth >>> 1;
        graphics.drawImage(fitIcon, centerX, canvasHeight, Graphics.BOTTOM | Graphics.HCENTER);

        if (canZoom(1.1f)) {
            graphics.drawImage(zoomInIcon, canvasWidth - 5, canvasHeight,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }

        drawOkIcon(graphics);

        // Arrows follow the clamp range of panPixels, [-excess, excess - 1]: the left arrow shows
        // until pan reaches -excess, and the right arrow until pan reaches excess - 1.
        int excessX = scaledWidth - canvasWidth;
        int midY = canvasHeight >>> 1;
        if (excessX > 0) {
            if (-panX < excessX) {
                graphics.drawImage(scrollLeftIcon, 5, midY, Graphics.VCENTER | Graphics.LEFT);
            }
            if (panX < excessX - 1) {
                graphics.drawImage(scrollRightIcon, canvasWidth - 5, midY,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
        }

        int excessY = scaledHeight - canvasHeight;
        // Places the vertical arrows one fit-icon height plus 5 pixels from the edges so they
        // clear the bottom icon row; handlePointer uses the same distance for their tap areas.
        int arrowOffset = fitIcon.getHeight() + 5;
        if (excessY > 0) {
            if (-panY < excessY) {
                graphics.drawImage(scrollUpIcon, centerX, arrowOffset,
                        Graphics.TOP | Graphics.HCENTER);
            }
            if (panY < excessY - 1) {
                graphics.drawImage(scrollDownIcon, centerX, canvasHeight - arrowOffset,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * 处理按键操作。
     * <p>支持方向键平移、软键1缩小、软键2放大、FIRE适应屏幕。
     * 控制层未显示时先将其显示；控制层已显示时，未处理的按键会释放图片资源。
     *
     * @param key  按键对象
     * @param type 按键事件类型，为 2 时平移步长更大
     * @return 事件已处理返回 true
     */
    protected final boolean handleAction(KeyInfo key, int type) {
        // The parent handles the event first; only events it declines reach the viewer controls.
        if (super.handleAction(key, type)) {
            return true;
        }

        // Shows the controls if they are hidden and restarts the timer either way; unlike a tap, a
        // key that brings the controls back still performs its action below.
        boolean justShown = showControls();

        if (key.isLeft()) {
            // A type 2 event pans by a quarter of the canvas width, other events by a sixteenth.
            // panPixels clamps the move, and layout and repaint happen only when the pan actually
            // changed.
            if (panPixels(-(type == 2 ? canvasWidth >>> 2 : canvasWidth >>> 4), 0)) {
                updateLayout();
                repaint();
            }
            return true;

        } else if (key.isRight()) {
            if (panPixels(type == 2 ? canvasWidth >>> 2 : canvasWidth >>> 4, 0)) {
                updateLayout();
                repaint();
            }
            return true;

        } else if (key.isUp()) {
            if (panPixels(0, -(type == 2 ? canvasHeight >>> 2 : canvasHeight >>> 4))) {
                updateLayout();
                repaint();
            }
            return true;

        } else if (key.isDown()) {
            if (panPixels(0, type == 2 ? canvasHeight >>> 2 : canvasHeight >>> 4)) {
                updateLayout();
                repaint();
            }
            return true;

        } else if (key.isSoftKey1()) {
            // zoom already ran updateLayout, so only a repaint is needed.
            if (zoom(0.9090909f)) {
                repaint();
            }
            return true;

        } else if (key.isFire()) {
            // fitToScreen returns false when the image already has the fit size, which avoids the
            // repaint.
            if (fitToScreen()) {
                repaint();
            }
            return true;

        } else if (key.isSoftKey2()) {
            if (zoom(1.1f)) {
                repaint();
            }
            return true;

        } else if (!justShown) {
            releaseResources();
        }

        return false;
    }

    /**
     * 触屏指针事件处理。
     * <p>通过 (x,y) 坐标判断点击了哪个控制区域：
     * <ul>
     *   <li>左下角：缩小</li>
     *   <li>底部中间：适应屏幕</li>
     *   <li>右下角：放大</li>
     *   <li>命中 {@link #isOkHit} 区域：释放资源</li>
     *   <li>左/右箭头：向左/向右平移</li>
     *   <li>上/下箭头：向上/向下平移</li>
     * </ul>
     *
     * @param x            触摸点的 x 坐标（画布坐标）
     * @param y            触摸点的 y 坐标（画布坐标）
     * @param pointerState 指针事件类型，只处理 1
     * @return 若事件被处理则返回 true，否则 false
     */
    protected final boolean handlePointer(int x, int y, int pointerState) {
        if (super.handlePointer(x, y, pointerState)) {
            return true;
        }

        // 只处理类型为 1 的指针事件，其余直接视为已处理
        if (pointerState != 1) {
            return true;
        }

        // 控制层未显示时先显示控制层，并消费此次点击
        if (showControls()) {
            return true;
        }

        // --- 计算各控制图标的触摸区域 ---
        final int fitRight = (canvasWidth + fitIcon.getWidth()) >>> 1; // 适应屏幕按钮右边界
        final int fitLeft = fitRight - fitIcon.getWidth(); // 适应屏幕按钮左边界
        // The side arrows are centred vertically, so their tap band is one icon height around the
        // canvas middle.
        final int arrowBottom = (canvasHeight + scrollLeftIcon.getHeight()) >>> 1; // 左右箭头底边
        final int arrowTop = arrowBottom - scrollLeftIcon.getHeight(); // 左右箭头顶边
        final int upArrowTop = fitIcon.getHeight() + 5; // 上箭头顶边，也是下箭头到底边的距离

        // 点击缩小按钮（左下角）
        if (x <= zoomOutIcon.getWidth() + 5 && y >= canvasHeight - zoomOutIcon.getHeight()) {
            if (zoom(0.9090909f)) {
                repaint();
            }
            return true;
        }
        // 点击适应屏幕按钮（正下方居中）
        if (x >= fitLeft && x <= fitRight && y >= canvasHeight - fitIcon.getHeight()) {
            if (fitToScreen()) {
                repaint();
            }
            return true;
        }
        // 点击放大按钮（右下角）
        if (x >= canvasWidth - zoomInIcon.getWidth() - 5 && y >= canvasHeight - zoomInIcon.getHeight()) {
            if (zoom(1.1f)) {
                repaint();
            }
            return true;
        }
        // 命中父类确认区域时释放资源
        if (isOkHit(x, y)) {
            releaseResources();
            return true;
        }
        // 点击向左平移
        if (x <= scrollLeftIcon.getWidth() + 5 && y >= arrowTop && y <= arrowBottom) {
            // A tap pans by an eighth of the canvas dimension, between the small and large key
            // steps.
            if (panPixels(-(canvasWidth >>> 3), 0)) {
                updateLayout();
                repaint();
            }
            return true;
        }
        // 点击向右平移
        if (x >= canvasWidth - scrollRightIcon.getWidth() - 5 && y >= arrowTop && y <= arrowBottom) {
            if (panPixels(canvasWidth >>> 3, 0)) {
                updateLayout();
                repaint();
            }
            return true;
        }
        // 点击向上平移
        if (x >= fitLeft && x <= fitRight && y >= upArrowTop
                && y <= upArrowTop + scrollUpIcon.getHeight()) {
            if (panPixels(0, -(canvasHeight >>> 3))) {
                updateLayout();
                repaint();
            }
            return true;
        }
        // 点击向下平移
        if (x >= fitLeft && x <= fitRight
                && y >= canvasHeight - upArrowTop - scrollDownIcon.getHeight()
                && y <= canvasHeight - upArrowTop) {
            if (panPixels(0, canvasHeight >>> 3)) {
                updateLayout();
                repaint();
            }
            return true;
        }
        return false;
    }

    /**
     * 按比例适应画布。通过
     * {@link MiscUtils#computeFitSize(int, int, int, int)} 计算适配尺寸
     * （高16位为宽，低16位为高），并重置居中位置、步长和平移偏移。
     *
     * 如果适配尺寸与当前尺寸相同，则提前返回 {@code false}，避免不必要的重绘。
     *
     * @return 若尺寸已改变返回 true，无变化返回 false
     */
    private final boolean fitToScreen() {
        // Unpacks the width from the high 16 bits and the height from the low 16 bits; for
        // example, 0x00F000B4 gives 240 by 180.
        int size = MiscUtils.computeFitSize(imageWidth, imageHeight, canvasWidth, canvasHeight);

        int newW = size >>> 16, newH = size & 0xffff;
        // On first load the cached sizes are still 0, so a non-zero fit size always passes this
        // check.
        if (newW == scaledWidth && newH == scaledHeight)
            return false;

        scaledWidth = newW;
        scaledHeight = newH;

        // Lays out the fitted image centred and uncropped, with the pan reset and sampling
        // starting half a step into the source.
        offsetX = (canvasWidth - scaledWidth) >>> 1;
        offsetY = (canvasHeight - scaledHeight) >>> 1;
        visibleWidth = scaledWidth;
        visibleHeight = scaledHeight;
        computeSteps();
        // Recovers the scale from the width ratio so that later zoom factors multiply from the
        // fitted size.
        scale = (float) scaledWidth / imageWidth;
        srcStartX = halfStepX;
        srcStartY = halfStepY;
        srcStartXPixel = 0;
        srcSpanWidth = imageWidth;
        panX = 0;
        panY = 0;
        return true;
    }

    /**
     * 判断指定缩放比例在当前步长下是否允许。
     * <ul>
     *   <li>缩小（比例小于1）时，要求采样步长小于 {@link #shrinkLimitX} 和 {@link #shrinkLimitY}</li>
     *   <li>放大时，要求采样步长大于 {@link #zoomLimitX} 和 {@link #zoomLimitY}</li>
     * </ul>
     *
     * @param scale 预计的缩放比例
     * @return true 表示可继续缩放，false 表示已到达极限
     */
    private final boolean canZoom(float scale) {
        // Compares the current steps, before the factor is applied. Shrinking makes steps larger
        // and is bounded by shrinkLimit; enlarging makes them smaller and is bounded by zoomLimit,
        // on each axis separately.
        if (scale < 1) {
            return (stepX < shrinkLimitX) && (stepY < shrinkLimitY);
        } else {
            return (stepX > zoomLimitX) && (stepY > zoomLimitY);
        }
    }

    /**
     * 执行缩放操作。
     * <p>先通过 {@link #canZoom} 判断是否允许，允许则更新缩放比例、缩放尺寸和平移偏移，
     * 再重新计算步长并调用 {@link #updateLayout} 更新显示计算。
     *
     * @param scale 缩放比例（>1 为放大，<1 为缩小）
     * @return 缩放成功返回 true，已达极限返回 false
     */
    private final boolean zoom(float scale) {
        if (!canZoom(scale)) {
            return false;
        }

        // The scale accumulates by multiplication; sizes round to nearest and never fall below 1,
        // which also keeps computeSteps from dividing by zero.
        this.scale *= scale;
        scaledWidth = (int) (imageWidth * this.scale + .5f);
        scaledHeight = (int) (imageHeight * this.scale + .5f);

        if (scaledWidth < 1)
            scaledWidth = 1;
        if (scaledHeight < 1)
            scaledHeight = 1;

        // Scales the pan by the same factor so the same image point stays in view; the int
        // compound assignment truncates the product. panPixels(0, 0) then clamps the pan to the
        // new limits, or zeroes it on an axis that now fits.
        panX *= scale;
        panY *= scale;

        panPixels(0, 0);
        // Steps must be recomputed before updateLayout, which multiplies the pan by the new
        // half-steps.
        computeSteps();
        updateLayout();
        return true;
    }

    /**
     * 控制图片在画布上的平移。
     * <p>X/Y方向独立判断，仅当缩放后图片尺寸超过画布对应维度时才允许平移，
     * 并将累计偏移限制在允许的上下限之间。
     *
     * @param dx 水平平移量（正数向右，负数向左，已内部取2倍）
     * @param dy 垂直平移量（正数向下，负数向上，已内部取2倍）
     * @return 偏移量被修改返回 true，未改变返回 false
     */
    private final boolean panPixels(int dx, int dy) {
        // Keeps pan in half scaled pixels: each dx adds 2*dx, and updateLayout starts sampling at
        // (excess + 1 + pan)/2 scaled pixels, so dx moves the view by dx scaled pixels.
        int oldPanX = panX, oldPanY = panY;

        // --- X方向 ---
        if (scaledWidth > canvasWidth) {
            panX += (dx << 1);
            // Allows pan in [-limit, limit - 1], which spans the window from the left edge,
            // starting half a pixel in, exactly to the right edge. For example, a scaled width of
            // 480 on a 240 canvas allows pan in [-240, 239], and pan 0 starts at 120.5, which is
            // centred.
            int limit = scaledWidth - canvasWidth;
            if (-panX > limit) {
                panX = -limit;
            }
            if (panX > limit - 1) {
                panX = limit - 1;
            }
        } else {
            // An axis that fits within the canvas cannot pan.
            panX = 0;
        }

        // --- Y方向 ---
        if (scaledHeight > canvasHeight) {
            panY += (dy << 1);
            int limit = scaledHeight - canvasHeight;
            if (-panY > limit) {
                panY = -limit;
            }
            if (panY > limit - 1) {
                panY = limit - 1;
            }
        } else {
            panY = 0;
        }

        // Callers use this result to skip layout and repaint when nothing moved.
        return (panX != oldPanX) || (panY != oldPanY);
    }

    /**
     * 根据当前平移偏移量和画布尺寸计算实际显示参数。
     * <p>X/Y方向独立计算：
     * <ul>
     *   <li>当缩放后尺寸超过画布尺寸时，进入裁剪模式，根据平移偏移计算采样起点</li>
     *   <li>当缩放后尺寸未超过画布尺寸时，图片居中显示，采样区域为全图</li>
     * </ul>
     */
    private final void updateLayout() {
        // --- X方向布局计算 ---
        if (scaledWidth > canvasWidth) {
            visibleWidth = canvasWidth;
            offsetX = 0;
            // Converts the pan to a start position of (excess + 1 + pan) half-steps, in 12-bit
            // fixed point source pixels.
            srcStartX = (scaledWidth - canvasWidth + 1 + panX) * halfStepX;
            // Splits the start into a whole source column, from which drawScaled fetches rows, and
            // a fraction kept in srcStartX; this makes column indices in rowBuffer relative to
            // that column.
            srcStartXPixel = srcStartX >>> 12;
            srcStartX &= 0xfff;
            int endX = srcStartX + canvasWidth * stepX;
            // Counts the source columns needed: the whole part of the end position, plus one, plus
            // one more when the end has a fraction, to cover the right neighbour used in
            // interpolation. For example, a fraction of 2048, width 240 and step 2048 give an end
            // of 493568, which is 120.5 pixels, so the span is 122.
            srcSpanWidth = (endX >>> 12) + 1 + ((endX & 0xfff) != 0 ? 1 : 0);
        } else {
            visibleWidth = scaledWidth;
            offsetX = (canvasWidth - scaledWidth) >> 1;
            srcStartX = halfStepX;
            srcStartXPixel = 0;
            srcSpanWidth = imageWidth;
        }

        // --- Y方向布局计算 ---
        if (scaledHeight > canvasHeight) {
            visibleHeight = canvasHeight;
            offsetY = 0;
            // The vertical start stays absolute, because drawScaled fetches each row by its own
            // index.
            srcStartY = (scaledHeight - canvasHeight + 1 + panY) * halfStepY;
        } else {
            visibleHeight = scaledHeight;
            offsetY = (canvasHeight - scaledHeight) >> 1;
            srcStartY = halfStepY;
        }
    }

    /**
     * 将图片缩放到目标尺寸并在画布上渲染。
     * <p>若未缩放或图片尺寸过小（<2像素），则直接用 {@code drawImage} 绘制。
     * 否则逐行逐列使用双线性插值：
     * <ol>
     *   <li>读取当前采样行及其下一行的像素</li>
     *   <li>水平采样位置按步长定点数累加</li>
     *   <li>对每列像素取四个相邻像素，进行水平和垂直插值</li>
     * </ol>
     * 最终每行像素写入行缓冲后绘制。
     *
     * @param graphics 当前画布的 Graphics 对象
     */
    private final void drawScaled(Graphics graphics) {
        // Draws the image unscaled when the sizes match, or when it is under 2 pixels on an axis,
        // since interpolation needs a right and a lower neighbour.
        if ((scaledWidth == imageWidth && scaledHeight == imageHeight)
                || imageWidth < 2 || imageHeight < 2) {
            graphics.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }

        final int[] pixelLine = this.rowBuffer, outPixels = this.lineBuffer;
        {
            // 行循环：逐行进行插值渲染
            for (int y = 0, sourceY = srcStartY; y < visibleHeight;) {
                // sy is the source row; ya weights the lower row and yb the upper row, and the two
                // sum to 4096.
                final int sy = sourceY >>> 12, ya = sourceY & 0xfff, yb = 4096 - ya;
                // Reads rows sy and sy + 1 with scan length imageWidth, so the upper row lands at
                // index 0 and the lower row at imageWidth, both starting from column
                // srcStartXPixel.
                image.getRGB(pixelLine, 0, imageWidth, srcStartXPixel, sy, srcSpanWidth, 2);

                // 列循环：逐像素进行双线性插值
                for (int x = 0, sourceX = srcStartX; x < visibleWidth;) {
                    // sx is relative to srcStartXPixel; xa weights the right pixel and xb the
                    // left.
                    int sx = sourceX >>> 12,
                            xa = sourceX & 0xfff,
                            xb = 4096 - xa;

                    int topLeft = pixelLine[sx],
                            topRight = pixelLine[sx + 1],
                            bottomLeft = pixelLine[sx + imageWidth],
                            bottomRight = pixelLine[sx + imageWidth + 1];

                    // Blends each channel horizontally, then vertically. The weights total 4096 *
                    // 4096 = 2^24, so >>> 24 divides them back out. A channel sum can reach 255 *
                    // 2^24, which is above the signed int range, so the unsigned shift is needed
                    // to read it correctly.
                    outPixels[x++] =
                            ((((((topLeft >>> 24) * xb + (topRight >>> 24) * xa) * yb
                                    + ((bottomLeft >>> 24) * xb + (bottomRight >>> 24) * xa) * ya) >>> 24) << 24))
                                    | ((((((topLeft >>> 16 & 0xff) * xb + (topRight >>> 16 & 0xff) * xa) * yb
                                            + ((bottomLeft >>> 16 & 0xff) * xb + (bottomRight >>> 16 & 0xff) * xa) * ya) >>> 24)
                                            << 16))
                                    | ((((((topLeft >>> 8 & 0xff) * xb + (topRight >>> 8 & 0xff) * xa) * yb
                                            + ((bottomLeft >>> 8 & 0xff) * xb + (bottomRight >>> 8 & 0xff) * xa) * ya) >>> 24)
                                            << 8))
                                    | ((((((topLeft & 0xff) * xb + (topRight & 0xff) * xa) * yb
                                            + ((bottomLeft & 0xff) * xb + (bottomRight & 0xff) * xa) * ya) >>> 24)));

                    sourceX += stepX;
                }

                // The scan length is the whole buffer, but only visibleWidth pixels of a single
                // row are drawn, with alpha processed.
                graphics.drawRGB(outPixels, 0, outPixels.length,
                        offsetX, offsetY + y, visibleWidth, 1, true);

                y++;
                sourceY += stepY;
            }
        }
    }

    /**
     * 读取画布尺寸并重新计算放大限值。
     * <p>放大时的步长下限 = 32768 / 画布宽/高。
     */
    private final void updateSize() {
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // Zoom-in stops when a step falls to 32768 divided by the canvas size, in 12-bit fixed
        // point; a 240-pixel width gives 136, about 0.033 source pixels per screen pixel.
        zoomLimitX = 32768 / canvasWidth;
        zoomLimitY = 32768 / canvasHeight;
    }

    /**
     * 根据图片尺寸和缩放后尺寸，计算采样步长的定点数表示。
     * <p>定点格式：低12位为小数部分。
     * <p>X和Y方向步长分别计算，再额外计算其半值用于采样居中修正。
     */
    private final void computeSteps() {
        // Uses the size minus one so every sample, starting half a step in, stays below the last
        // source index, which keeps the sx + 1 neighbour in bounds. For example, a height of 480
        // fitted to 240 gives stepY 8174, about 1.996, and halfStepY 4087.
        stepX = ((imageWidth - 1) << 12) / scaledWidth;
        stepY = ((imageHeight - 1) << 12) / scaledHeight;
        halfStepX = stepX >>> 1;
        halfStepY = stepY >>> 1;
    }

    /**
     * 分配单行像素缓冲区。
     * <p>先释放旧缓冲区并触发GC，再按当前画布宽度分配新数组。
     */
    private final void allocLineBuffer() {
        // Drops and collects the old buffer before allocating, so the old and new buffers never
        // have to fit in the heap together.
        if (this.lineBuffer != null) {
            this.lineBuffer = null;
            System.gc();
        }
        // visibleWidth never exceeds the canvas width, so one output row always fits in this
        // buffer.
        this.lineBuffer = new int[canvasWidth];
    }

    /**
     * 释放图像和缓冲资源，停止定时器。
     * <p>停止后台线程，调用 {@link ScreenManager#popScreen()}，清除图片，
     * 将缓冲置为 {@code null} 并触发GC。
     */
    private final void releaseResources() {
        // Stops the timer before leaving the screen; clearing image makes paint skip the picture
        // if it runs again.
        stopTimer();

        ScreenManager.popScreen();
        rowBuffer = null;
        lineBuffer = null;
        image = null;
        System.gc();
    }

    /**
     * 启动或重置定时器。
     * <p>若没有定时器或其 {@code resetCountdown()} 返回 false，则创建并启动新定时器。
     */
    private final synchronized void startTimer() {
        // Reuses the running timer when resetCountdown accepts; otherwise starts a new
        // CountdownThread for this canvas with 3000. The object lock keeps two callers from
        // creating two threads at once.
        if (timer == null || !timer.resetCountdown()) {
            timer = new CountdownThread(this, 3000);
            timer.start();
        }
    }

    /**
     * 停止定时器线程。
     */
    private final synchronized void stopTimer() {
        if (timer != null) {
            // Cancels the thread but keeps the reference; the next startTimer asks it to reset and
            // creates a new thread if it refuses.
            timer.cancel();
        }
    }

    /**
     * 确保控制层可见并重启定时器。
     * <p>若控制层未显示，则先以仅含控制层的状态重绘并等待绘制完成，再恢复完整状态，
     * 重启定时器并返回 true。若控制层已显示，则仅重启定时器并返回 false。
     *
     * @return 控制层原本未显示返回 true，否则返回 false
     */
    private final boolean showControls() {
        if (!hasFlag(2)) {
            // Mask 2 makes paint draw only the control overlay on top of what is already on
            // screen. serviceRepaints blocks until that paint finishes, so mask 3 is restored only
            // afterwards and the image is not redrawn for this update.
            setState(2);
            repaint();
            serviceRepaints();
            setState(3);
            startTimer();
            return true;
        }
        startTimer();
        return false;
    }

    /**
     * 获取当前画布状态标志位（线程安全）。
     *
     * @return 状态标志位的当前值
     */
    private final synchronized int getState() {
        // The mask is shared with CountdownThread through applyState, so reads go through the lock
        // to see its latest write.
        return state;
    }

    /**
     * 判断状态是否包含指定标志位（线程安全）。
     *
     * @param flag 要检查的标志位
     * @return 标志位已设置返回 true，否则 false
     */
    private final boolean hasFlag(int flag) {
        // Returns true only when every bit of flag is set.
        return (getState() & flag) == flag;
    }

    /**
     * 设置画布状态标志位（线程安全）。
     *
     * @param state 标志位（可用按位或组合）
     */
    private final synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * 供 {@link CountdownThread} 设置画布状态。
     *
     * @param canvas 目标画布
     * @param state  要设置的标志位
     */
    static void applyState(ImageViewCanvas canvas, int state) {
        // Lets CountdownThread change the private mask through the synchronized setter.
        canvas.setState(state);
    }

}
