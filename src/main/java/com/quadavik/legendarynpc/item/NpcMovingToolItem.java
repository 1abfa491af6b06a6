/*
 * Tool item whose hit on an NpcEntity toggles that NPC in the per-player selection kept by
 * NpcMovingToolEvents, through its isSelected, select and deselect calls. The player is told the
 * outcome by name. Its tooltip lists the controls for selection mode and route mode.
 */
package com.quadavik.legendarynpc.item;

import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.NpcMovingToolEvents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class NpcMovingToolItem extends Item {

    private static final double OFFSET_STEP = 0.1;
    /**
     * STYLE_PRIMARY and STYLE_HEADING use the same colour, so headings differ from primary lines
     * only in their wording and indentation.
     */
    private static final Style STYLE_PRIMARY = Style.f_131099_.m_131148_(TextColor.m_131266_(0x72D6C7));
    private static final Style STYLE_HEADING = Style.f_131099_.m_131148_(TextColor.m_131266_(0x72D6C7));
    /**
     * The right-click, left-click and crouch action lines each get their own colour, and the same
     * three styles are reused for the route-mode lines.
     */
    private static final Style STYLE_ACTION_RIGHT = Style.f_131099_.m_131148_(TextColor.m_131266_(0xC9A45E));
    private static final Style STYLE_ACTION_LEFT = Style.f_131099_.m_131148_(TextColor.m_131266_(0xC98E5E));
    private static final Style STYLE_ACTION_CROUCH = Style.f_131099_.m_131148_(TextColor.m_131266_(0xC9755E));

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Superclass tooltip lines come first. The help text then follows in a fixed order:
        // selection, the indented selection-mode actions, then the route-mode heading and its
        // indented actions.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237113_("Right-click on an NPC to select it (or unselect it)")
                .m_6270_(STYLE_PRIMARY));
        tooltip.add(Component.m_237113_("In selection mode :")
                .m_6270_(STYLE_HEADING));
        tooltip.add(Component.m_237113_("  Right-Click on a block to teleport the NPC")
                .m_6270_(STYLE_ACTION_RIGHT));
        tooltip.add(Component.m_237113_("  Left-Click to rotate the NPC")
                .m_6270_(STYLE_ACTION_LEFT));
        tooltip.add(Component.m_237113_("  Crouch + Left/Right-Click to move the NPC up/down")
                .m_6270_(STYLE_ACTION_CROUCH));
        tooltip.add(Component.m_237113_("  V enters route mode")
                .m_6270_(STYLE_PRIMARY));
        tooltip.add(Component.m_237113_("Route mode (V again: routine menu, Shift+V: leave) :")
                .m_6270_(STYLE_HEADING));
        tooltip.add(Component.m_237113_("  Right-Click a block to add a point (crouch: insert after selected)")
                .m_6270_(STYLE_ACTION_RIGHT));
        tooltip.add(Component.m_237113_("  Right-Click a point to select it, then a block to move it")
                .m_6270_(STYLE_ACTION_LEFT));
        tooltip.add(Component.m_237113_("  Left-Click a point to remove it, Delete removes the selected one")
                .m_6270_(STYLE_ACTION_CROUCH));
    }

    public NpcMovingToolItem() {
        super(new Properties().m_41487_(1));
    }

    /**
     * Handles the tool hitting a living entity. Returning PASS for off-hand hits or non-NPC
     * targets leaves those cases to other handling.
     */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!(target instanceof NpcEntity npc)) return InteractionResult.PASS;
        // A true m_9236_().m_5776_() or m_6144_ returns SUCCESS without touching the selection, so
        // the toggle runs only when both are false.
        if (player.m_9236_().m_5776_()) return InteractionResult.SUCCESS;
        if (player.m_6144_()) return InteractionResult.SUCCESS;

        // The selection is a toggle, so a second hit on the same NPC deselects it. The result goes
        // to the player through m_5661_ with true: gray text on deselect, green on select, each
        // naming the NPC by m_7755_().
        boolean wasSelected = NpcMovingToolEvents.isSelected(player, npc);
        if (wasSelected) {
            NpcMovingToolEvents.deselect(player, npc);
            player.m_5661_(
                    Component.m_237113_("NPC " + npc.m_7755_().getString() + " deselected.")
                            .m_130940_(ChatFormatting.GRAY), true);
        } else {
            NpcMovingToolEvents.select(player, npc);
            player.m_5661_(
                    Component.m_237113_("NPC " + npc.m_7755_().getString() + " selected. Right-click a block to move it.")
                            .m_130940_(ChatFormatting.GREEN), true);
        }
        // Both toggle branches end with SUCCESS.
        return InteractionResult.SUCCESS;
    }
}
