/*
 * Common contract the game uses to update, activate and release sub-screens.
 */
package game.rpg;

// 各种子界面统一接口
public interface Screen {
    void release();

    void setActive(boolean flag);

    byte update();
}
