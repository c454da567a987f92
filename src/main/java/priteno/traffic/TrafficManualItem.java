/*
 * Builds the manual stack by writing TrafficManual's title, author, a resolved flag and a pages
 * list into the stack's tag. Each page is serialized into a string element, in the order pages()
 * returns them.
 */
package priteno.traffic;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;

final class TrafficManualItem {
    static class_1799 create() {
        class_1799 book = new class_1799(class_1802.field_8360);
        class_2487 tag = book.method_7948();
        tag.method_10582("title", TrafficManual.TITLE);
        tag.method_10582("author", TrafficManual.AUTHOR);
        tag.method_10556("resolved", true);
        class_2499 pages = new class_2499();
        for (class_2561 page : TrafficManual.pages()) {
            pages.add(class_2519.method_23256(class_2561.class_2562.method_10867(page)));
        }
        tag.method_10566("pages", pages);
        return book;
    }
}
