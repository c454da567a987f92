// Stand-in for the game's window side: keyboard and mouse input as GLFW delivers it, GUI frames into a 854x480 image
// with the GUI draw context, the `screen` listing and `shot`.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_239;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class Gui {
    static final int WIDTH = 854;
    static final int HEIGHT = 480;
    private static double mouseX = WIDTH / 2.0, mouseY = HEIGHT / 2.0;
    private static BufferedImage gui;
    private static class_437 reported;

    private Gui() {
    }

    static void input(String kind, String rest, String[] a) {
        class_310 client = Host.client;
        reported = client.field_1755;
        switch (kind) {
            case "key" -> key(rest);
            case "type" -> {
                // Each code point goes straight to the char callback with no key press or release
                // around it. A real keyboard produces key events alongside the characters, so key
                // handlers never see typed text here.
                for (int cp : rest.codePoints().toArray()) client.field_1774.method_1457(0L, cp, 0);
                System.out.println("typed \"" + rest + "\" into " + name(client.field_1755));
            }
            case "click" -> {
                int button = a.length > 3 ? button(a[3]) : 0;
                List<Integer> held = new ArrayList<>();
                modifiers(a.length > 4 ? a[4].toUpperCase(Locale.ROOT).split("\\+") : new String[0], held);
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                class_437 screen = screen();
                class_364 child = under(screen, x, y);
                String target = child == null ? name(screen) : describe(child);
                move(x, y);
                for (int h : held) class_3675.setHeld(h, true);
                // The press goes directly to the screen's handler rather than through the game's
                // mouse button callback. Held modifiers are visible only through key-state
                // queries, not as GLFW modifier bits on the click.
                boolean handled = screen.method_25402(x, y, button);
                if (client.field_1755 != null) client.field_1755.method_25406(x, y, button);
                for (int h : held) class_3675.setHeld(h, false);
                System.out.println("click " + fmt(x) + " " + fmt(y) + (button == 0 ? "" : " button " + button)
                        + (held.isEmpty() ? "" : " with " + a[4]) + " on " + target + (handled ? "" : " (not handled)"));
                changed(screen, child, target);
            }
            case "drag" -> {
                double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                int button = a.length > 5 ? button(a[5]) : 0;
                List<Integer> held = new ArrayList<>();
                modifiers(a.length > 6 ? a[6].toUpperCase(Locale.ROOT).split("\\+") : new String[0], held);
                class_437 screen = screen();
                class_364 child = under(screen, x1, y1);
                String before = child == null ? null : describe(child);
                move(x1, y1);
                for (int h : held) class_3675.setHeld(h, true);
                boolean handled = screen.method_25402(x1, y1, button);
                // Movement is synthesized in segments of at most 8 GUI pixels. For example, a
                // 20-pixel drag gives ceil(2.5) = 3 steps with deltas of about 6.67 each. Real
                // drag events come at whatever rate the system reports cursor motion.
                int steps = (int) Math.max(1, Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 8));
                double px = x1, py = y1;
                for (int i = 1; i <= steps; i++) {
                    double x = x1 + (x2 - x1) * i / steps, y = y1 + (y2 - y1) * i / steps;
                    if (client.field_1755 == null) break;
                    client.field_1755.method_16014(x, y);
                    client.field_1755.method_25403(x, y, button, x - px, y - py);
                    px = x;
                    py = y;
                    mouseX = x;
                    mouseY = y;
                }
                if (client.field_1755 != null) client.field_1755.method_25406(x2, y2, button);
                for (int h : held) class_3675.setHeld(h, false);
                System.out.println("drag " + fmt(x1) + " " + fmt(y1) + " -> " + fmt(x2) + " " + fmt(y2) + " in " + steps
                        + " step(s)" + (held.isEmpty() ? "" : " with " + a[6]) + " on " + (before == null ? name(screen) : before) + (handled ? "" : " (press not handled)"));
                changed(screen, child, before);
            }
            case "scroll" -> {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), amount = Double.parseDouble(a[3]);
                move(x, y);
                boolean handled = screen().method_25401(x, y, amount);
                System.out.println("scroll " + fmt(amount) + " at " + fmt(x) + " " + fmt(y) + (handled ? "" : " (not handled)"));
            }
            default -> {
                List<Path> paths = new ArrayList<>();
                for (String p : a.length > 1 ? rest.split("\\s+") : new String[0]) paths.add(Path.of(p).toAbsolutePath());
                screen().method_29638(paths);
                System.out.println("dropped " + paths + " on " + name(client.field_1755));
            }
        }
    }

    private static void key(String spec) {
        class_310 client = Host.client;
        String[] parts = spec.toUpperCase(Locale.ROOT).split("\\+");
        List<Integer> held = new ArrayList<>();
        // The modifier keys only have their held state set here. No key press or release events
        // are sent for Shift, Ctrl or Alt themselves, whereas GLFW in the real game delivers those
        // before and after the main key.
        int mods = modifiers(Arrays.copyOf(parts, parts.length - 1), held);
        String name = parts[parts.length - 1];
        int code = class_3675.keyCode(name);
        if (code < 0) throw new IllegalArgumentException("unknown key " + name);
        for (int h : held) class_3675.setHeld(h, true);
        class_437 screen = client.field_1755;
        List<String> bound = new ArrayList<>();
        for (class_304 binding : class_304.all()) if (binding.method_1417(code, 0)) bound.add(binding.method_1431());
        class_3675.setHeld(code, true);
        // The scancode is always 0, and the press and release come back to back with no repeat
        // events in between. A real GLFW key callback carries the platform scancode, and a key
        // held down can also produce repeat actions.
        client.field_1774.method_1466(0L, code, 0, 1, mods);
        // A char event goes only with keys whose name is one character, and Ctrl suppresses it.
        // Shift only uppercases that character, so SHIFT+1 types '1'. Through a real keyboard
        // layout, GLFW would deliver the shifted character, such as '!'.
        if (client.field_1755 != null && name.length() == 1 && (mods & 2) == 0) {
            client.field_1774.method_1457(0L, (mods & 1) != 0 ? name.charAt(0) : Character.toLowerCase(name.charAt(0)), mods);
        }
        client.field_1774.method_1466(0L, code, 0, 0, mods);
        class_3675.setHeld(code, false);
        for (int h : held) class_3675.setHeld(h, false);
        System.out.println("key " + spec + " (" + code + ") to " + (screen != null ? name(screen)
                : bound.isEmpty() ? "the game (no screen, no binding)" : "key bindings " + bound));
    }

    /** Adds the key codes of the named modifiers (SHIFT, CTRL, ALT) to held and returns their GLFW modifier bits. */
    private static int modifiers(String[] names, List<Integer> held) {
        int mods = 0;
        for (String name : names) {
            int code = class_3675.keyCode(name);
            int bit = code == 340 || code == 344 ? 1 : code == 341 || code == 345 ? 2 : code == 342 ? 4 : 0;
            if (bit == 0) throw new IllegalArgumentException("not a modifier: " + name);
            mods |= bit;
            held.add(code);
        }
        return mods;
    }

    private static void changed(class_437 screen, class_364 child, String before) {
        if (child != null && Host.client.field_1755 == screen && screen.method_25396().contains(child)
                && !describe(child).equals(before)) System.out.println("  now " + describe(child));
    }

    private static int button(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left", "0" -> 0;
            case "right", "1" -> 1;
            case "middle", "2" -> 2;
            default -> throw new IllegalArgumentException("button left|right|middle");
        };
    }

    private static void move(double x, double y) {
        mouseX = x;
        mouseY = y;
        screen().method_16014(x, y);
    }

    private static class_437 screen() {
        class_437 screen = Host.client.field_1755;
        if (screen == null) throw new IllegalStateException("no screen open");
        return screen;
    }

    static void reportScreen() {
        class_437 now = Host.client.field_1755;
        if (now != reported) System.out.println("screen now " + name(now));
        reported = now;
    }

    static String name(class_437 screen) {
        if (screen == null) return "none";
        Class<?> type = screen.getClass();
        while (type.isAnonymousClass()) type = type.getSuperclass();
        String kind = type == class_410.class ? "ConfirmScreen" : type.getName().replaceFirst("^.*\\.", "");
        return kind + " \"" + screen.method_25440().getString() + "\"";
    }

    static void list() {
        class_437 screen = Host.client.field_1755;
        System.out.println("screen " + name(screen));
        if (screen == null) return;
        if (screen instanceof class_410 confirm) System.out.println("  message \"" + confirm.message().getString() + "\"");
        for (class_364 child : screen.method_25396()) System.out.println("  " + describe(child));
        class_332 context = new class_332(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB), Host.client.method_1531());
        screen.method_25394(context, (int) mouseX, (int) mouseY, 0);
        for (String text : context.texts) System.out.println("  text " + text);
    }

    static String describe(class_364 child) {
        if (!(child instanceof class_339 w)) return kind(child.getClass());
        StringBuilder out = new StringBuilder(kind(child.getClass())).append(' ').append(w.method_46426()).append(' ')
                .append(w.method_46427()).append(' ').append(w.method_25368()).append(' ').append(w.method_25364())
                .append(" \"").append(w instanceof class_342 field ? field.method_1882() : w.method_25369().getString()).append('"');
        if (w.tooltip() != null) out.append(" tooltip \"").append(w.tooltip().message().getString()).append('"');
        if (!w.field_22763) out.append(" inactive");
        if (!w.field_22764) out.append(" hidden");
        if (w.method_25370()) out.append(" focused");
        return out.toString();
    }

    private static String kind(Class<?> type) {
        String own = type.isAnonymousClass() || type.getName().startsWith("net.minecraft.") ? null
                : type.getName().replaceFirst("^.*\\.", "");
        while (!type.getName().startsWith("net.minecraft.") && type.getSuperclass() != null) type = type.getSuperclass();
        String base = type == class_4185.class ? "button" : type == class_342.class ? "text-field"
                : type == class_357.class ? "slider" : type == Object.class ? "element" : type.getSimpleName();
        return own == null ? base : base + "(" + own + ")";
    }

    private static class_364 under(class_437 screen, double x, double y) {
        for (class_364 child : screen.method_25396()) if (child.method_25405(x, y)) return child;
        return null;
    }

    static void frame() {
        frame(false);
    }

    static void frame(boolean shadow) {
        class_310 client = Host.client;
        client.runTasks();
        float delta = client.method_1488();
        try {
            Frames.world(client, delta, shadow);
        } catch (RuntimeException | LinkageError e) {
            System.out.println("error: world render: " + e);
        }
        gui = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(gui, client.method_1531());
        if (client.field_1687 != null) HudRenderCallback.EVENT.invoker().onHudRender(context, delta);
        if (client.field_1755 != null) client.field_1755.method_25394(context, (int) mouseX, (int) mouseY, delta);
    }

    static void shot(Path file) throws java.io.IOException {
        frame();
        BufferedImage world = Frames.framebuffer();
        BufferedImage out = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(world == null && Host.client.field_1687 != null ? new Color(0x78A7FF) : Color.BLACK);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        if (world != null) g.drawImage(world, 0, 0, WIDTH, HEIGHT, null);
        g.drawImage(gui, 0, 0, null);
        g.dispose();
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(out, "png", file.toFile());
        System.out.println("shot " + file + " (" + WIDTH + "x" + HEIGHT + ", " + (world == null ? "no GL framebuffer" : "GL framebuffer")
                + ", screen " + name(Host.client.field_1755) + ")");
    }

    static String target() {
        if (!(Host.client.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332) return "nothing";
        var p = hit.method_17777();
        return "block " + p.method_10263() + " " + p.method_10264() + " " + p.method_10260() + " ("
                + Host.client.field_1687.method_8320(p) + ")";
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
