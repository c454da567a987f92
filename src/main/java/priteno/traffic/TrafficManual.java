/*
 * Holds the in-game manual's title, author and nine pages, and hands that book to the local
 * player. The client calls tick each frame or tick; it throttles attempts to one per 40 calls,
 * then moves the hand-over onto the server thread. That task builds the stack through
 * TrafficManualItem and marks the player once the stack fits in the inventory.
 */
package priteno.traffic;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;

final class TrafficManual {
    static final String TITLE = "远景车流 0.6.0";
    static final String AUTHOR = "示例作者 EXAMPLE";
    /**
     * Marker recorded on the player after a successful hand-over. It is checked before each
     * attempt, so the book is not given again once the marker is set.
     */
    private static final String RECEIVED = "priteno_traffic.manual.0.6.0";
    /**
     * Calls left to skip before the next attempt. It is reset to 0 whenever there is no world or
     * player, so the first call after joining tries at once.
     */
    private int retry;

    static List<class_2561> pages() {
        return List.of(
                page("开始",
                        "在单人主世界按 F8 打开设置。选择「工作台导入」读取路网，或切到「游戏内编辑」绘制道路。两套路网分别保存。"),
                page("城市地图",
                        "按 M 打开城市地图。拖动平移，滚轮缩放。可切换普通地图和卫星底图。选地点后可导航，创造模式还可传送。小地图在 F8 中开关。"),
                page("编辑道路",
                        "可点选画线或框选识别路面。大节点表示路口，小节点表示转折点。保存后，车流会读取新路网。"),
                page("隧道与微调",
                        "打开洞穴剖面，把 Y 调到隧道地板附近再画线。微调节点时，用准心指向铺路方块并按 Enter，采用该处位置和标高。"),
                page("地点与名称",
                        "在地图编辑后台可管理地点标记、导入图标。道路命名时选两个端点。片区命名时点出多边形边界，按 Enter 完成。"),
                page("车流与车辆",
                        "F8 可调车流密度和近远景分界。自定义车辆可导入 Blockbench 模型和 PNG 图集，再调整概率、姿态和灯位。靠近车门可按 F 抢车。"),
                page("鸟群与环境音",
                        "F8 可调鸟群密度、数量和高度。分区环境音可涂选区域并绑定 Ogg Vorbis。空白区域使用默认音效，区域边缘可渐变。"),
                page("独立音量",
                        "在「分区环境音」中选中已绑定的槽位，调节 0–100% 音量，再点底部箱子保存。默认和高空槽也能单独调节。"),
                page("车辆音效",
                        "鸣笛和会车呼啸由游戏声音设置的「友好生物」控制，建议设为 50%。分区环境音的总音量由「环境音效」控制。")
        );
    }

    private static class_2561 page(String heading, String body) {
        // The blank line between heading and body is part of the page text itself.
        return class_2561.method_43470(heading + "\n\n" + body);
    }

    void tick(class_310 client, String worldId) {
        if (worldId == null || client.field_1724 == null) {
            retry = 0;
            return;
        }
        // With retry set to 39, the next 39 calls only count down and the 40th tries again.
        if (retry > 0) {
            retry--;
            return;
        }
        retry = 39;
        class_1132 server = client.method_1576();
        UUID playerId = client.field_1724.method_5667();
        // The player is looked up by UUID inside the task because the client-side player object is
        // not the server's.
        server.execute(() -> {
            class_3222 player = server.method_3760().method_14602(playerId);
            if (player == null || player.method_5752().contains(RECEIVED)) return;
            class_1661 inventory = player.method_31548();
            // The marker is added only when insertion succeeds, so a full inventory leaves it
            // unset and the hand-over is retried 40 calls later.
            if (inventory.method_7376() >= 0 && inventory.method_7394(TrafficManualItem.create())) {
                player.method_5780(RECEIVED);
            }
        });
    }
}
