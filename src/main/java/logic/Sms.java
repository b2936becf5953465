/*
 * Runs the in-game shop screen: a top menu of groups, then a scrolling list of items, a paid SDK
 * checkout, and delivery of rewards. The group menu uses itemIndexes to map each row to an item
 * id, and that id indexes prices, amounts, limits, confirmTexts and pairs of sentCounts slots.
 * onKey chooses the item and starts ActivitySuperPaySDK with this object as listener. onResult
 * then sets state2, update() calls buy() to grant the reward, and paintCanvas draws the overlay
 * that matches state2. savedState and savedPage hold where the game was before the shop opened, so
 * leaving or finishing a purchase can switch back to it.
 */
package logic;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.superpay.GameScreen;
import android.superpay.SwordActivity;

import payment.superPaySdk.ActivitySuperPaySDK;
import payment.superPaySdk.BillingInfo;
import payment.superPaySdk.BillingResult;
import payment.superPaySdk.PaySdkListener;
import ui.ProgressWidget;

import javax.microedition.lcdui.CwaActivity;

public final class Sms extends ProgressWidget implements PaySdkListener
{

	/**
	 * selected is the absolute row, topIndex is the first visible row, and rowOffset is the cursor
	 * position inside the visible window.
	 */
	public byte selected;
	public byte topIndex;
	public byte rowOffset;
	private GameScreen game;
	/**
	 * For item id i, slot i*2 counts completed purchases and slot i*2+1 is the per-purchase
	 * progress counter. Slot 25 holds the total spent, capped at 127.
	 */
	public byte[] sentCounts;
	public javax.microedition.lcdui.Graphics graphics;
	public byte group;
	/**
	 * state2 values: 0 browsing, 1 send confirmation, 2 success shown, 3 failure shown, 4 payment
	 * succeeded and waiting for update() to deliver.
	 */
	public byte state2;
	private int step;
	public byte visibleRows;
	private byte item = 0;
	public byte savedState;// 记住进入商城前的state
	public int savedPage;// 记住进入商城前的界面
	String[][] menuItems;
	/**
	 * Added to sentCounts[25] on each paid purchase; gift ids 6 to 9 cost 0 and are never added.
	 */
	public final byte[] prices =
	{2, 2, 2, 2, 2, 4, 0, 0, 0, 0};
	/**
	 * Row r of menu group g is item id itemIndexes[g][r]; for example, group 2 row 0 is id 1, and
	 * group 1 holds a single id 0.
	 */
	byte[][] itemIndexes;
	String[][] confirmTexts;
	/* 不同的购物类型需要发送的短信条数 */
	byte[] amounts;
	public String payCode;
	public String productName;
	public String productDesc;
	public String orderId;
	boolean ready = true;
	Sms$SMSReceiver receiver;// 用于接受消息发送状态的广播
	final String actionName = "sms.send.action";
	/**
	 * Compared with the completed-purchase count sentCounts[id*2].
	 */
	byte[] limits;// 购物类型限购次数，0不限购
	ProgressDialog progressDialog;
	SmsEntry resultHandler;
	private String text = "";
	int counter = 0;
	int index = 0;

	public Sms(GameScreen mainScreen)
	{
		group = -1;
		visibleRows = 4;
		sentCounts = new byte[26];
		savedState = -1;
		savedPage = -1;
		menuItems = (new String[][]
		{
		{"免费礼包", "护身妖兽不够凶猛？武器不够锋利？快来这里看看吧。让您意想不到的大奖#1免费#0送给您！"},
		{"购买金币", "斩妖除魔没钱怎么行，购买一些让旅途更轻松吧。"}, {"购买灵气", "各种生产都需要灵气，购买一些让游戏更爽快吧。"},
				{"御剑飞行", "蜀山独有的飞行仙法，乘风御剑，一日千里。"}, {"灭", "null"},
				{"死亡复活", "null"}, {"正版验证", "null"}});
		itemIndexes = (new byte[][]
		{
		{6, 7, 8, 9}, new byte[1], {1}, {2}, {3}, {4}, {5}});
		confirmTexts = (new String[][]
		{
		{"金币15000", "立刻获得15000金币,共需2元。是否购买？"},
				{"灵气1500", "立刻获得1500灵气，用于炼妖壶的升级,共需2元。是否购买？"},
				{"御剑飞行", "立刻学会“御剑飞行”，在地图上按9键使用，加快移动速度并不再遇敌,共需2元。是否购买？",
						"已经学会"}, {"灭", "敌人实力太强难以战胜？立刻使战斗中的所有敌人减至1血,共需2元。是否购买？"},
				{"复活重生", "不甘心被敌人全灭？希望再和敌人一较高下？立刻全部复活，全体队友升1级，并获得5000金币,共需2元。是否购买？"},
				{"正版验证",
						"体验修仙路上的爱恨情仇，感受炼妖途中的波澜起伏。立刻开启后续所有剧情,共需4元。是否购买？"},
				{"妖兽礼包", "感谢您对本游戏的喜爱，只要您消费满#1十元#0就可立刻#1免费领取#0一只二十级#5紫色品质#0的开元兽。",
						"已领取"},
				{"装备礼包", "感谢您对本游戏的喜爱，只要您消费满#1六元#0就可立刻#1免费领取#0两件#5紫色品质#0的装备“#5绿锦衣#0”和“#5神风靴#0”。",
						"已领取"},
				{"道具礼包", "感谢您对本游戏的喜爱，只要您消费满#1四元#0就可立刻#1免费领取#0我们为您准备好的十颗#4华佗丹#0，十颗#4真气散#0，和两颗#2仙寿丹#0。",
						"已领取"},
				{"极品礼包", "感谢您对本游戏的喜爱，只要您消费满#1十六元#0就可立刻#1免费领取#0我们为您准备好的极品武器#2祛炎#0，极品饰品#2天怒#0，和十颗#2仙寿丹#0。",
						"已领取"}});
		amounts = (new byte[]
		{2, 2, 2, 2, 2, 4, 0, 0, 0, 0});
		limits = (new byte[]
		{0, 0, 1, 0, 0, 1, 1, 1, 1, 1});
		payCode = "01";
		productName = "";
		productDesc = "";
		orderId = "0" + item;
		game = mainScreen;
		// The intent filter uses the same action string that the receiver checks for.
		CwaActivity.getInstance().registerReceiver(receiver, new IntentFilter(actionName));
	}

	/**
	 * Setting refreshText to 1 makes the next paint reload the description text for the new
	 * selection.
	 */
	private void resetSelection()
	{
		selected = 0;
		topIndex = 0;
		rowOffset = 0;
		UiDraw.refreshText = 1;
	}

	@Override
	public final int computeState(int progress)
	{
		return state;
	}

	/**
	 * Clears group, selection and item so that the shop always opens on the top menu; callers that
	 * want a group must set it after this call.
	 */
	public final void open()
	{
		game.mini_state = 0;
		UiDraw.refreshText = 1;
		group = -1;
		selected = 0;
		state2 = 0;
		item = 0;
		game.cancelAction();
		game.state = 120;
		game.switchScreen(105, false, false);
		if (game.sound_play)
		{
			game.soundStop();
		}
	}

	// 购买成功
	private void buy()
	{

		// Delivers the reward for the current item and marks a success. It must run exactly once
		// per payment, which update() ensures by leaving state 4 through state2 = 2.
		sentCounts[item * 2 + 1]++; // 购买过程
		if (item != 6 && item != 7 && item != 8 && item != 9)
		{
			// The total is a byte, so the sum is clamped: a total of 125 plus price 4 gives 129,
			// which is stored as 127.
			if (sentCounts[25] + prices[item] > 127)
			{
				sentCounts[25] = 127;
			} else
			{
				sentCounts[25] += prices[item]; // 总共金额
			}
		}
		System.out.println("smsData[buyPoint * 2 + 1]"
				+ sentCounts[item * 2 + 1]);
		UiDraw.tick = 0;
		state2 = 2;
		// The progress counter returns to 0, so the next purchase of this item starts a new count.
		sentCounts[item * 2 + 1] = 0; // 一次购买好
		sentCounts[item * 2]++; // 购买成功次数
		game.paint();
		UiDraw.refreshText = 1;
		switch (item)
		{
		case 0: // 增加金币
			game.gold += 15000;
			game.saveAll();
			break;
		case 1:// 增加灵气
			game.spirit += 1500;
			if (game.game_state != 103)
			{
				game.saveAll();
			}
			break;
		case 2:// 增加轻功
			if (game.scene.state3 == 99)
			{
				game.scene.state3 = 0;
			}
			break;
		case 4:
			applyItems();
			game.gold += 5000;
			break;
		case 5:
			game.saveAll();
			break;
		case 6:
			// If the monster cannot be granted, the success count is cleared so that the gift
			// stays claimable.
			if (game.scene.gainMonster(2, 20, 3, 2) == -1)
			{
				sentCounts[item * 2] = 0;
			} else
			{
				game.saveAll();
			}

			break;
		case 7:
			game.scene.gainItem(36, 1);
			game.scene.gainItem(46, 1);
			game.saveAll();
			game.showMessage("获得大礼包道具", 2);
			break;
		case 8:
			game.scene.gainItem(2, 10);
			game.scene.gainItem(5, 10);
			game.scene.gainItem(9, 2);
			game.saveAll();
			game.showMessage("获得大礼包道具", 2);
			break;
		case 9:
			game.scene.gainItem(18, 1);
			game.scene.gainItem(58, 1);
			game.scene.gainItem(9, 10);
			game.saveAll();
			game.showMessage("获得大礼包道具", 2);
			break;
		}
		// When the shop was opened from elsewhere, a purchase returns there at once, restoring the
		// saved state and screen.
		if (savedState != -1)
		{
			game.state = savedState;
			if (savedPage == 30)
			{
				savedPage = 102;
			}
			game.switchScreen(savedPage, false, false);
			GameScreen.closeDialog();
			if (game.state == -10
					|| game.state == -70)
			{
				if (game.cwaSound != null)
				{
					game.playMusic(game.cwaSound.track);
				}
			}
		}
		if (savedPage != 103)
		{
			UiDraw.accessSmsStore(sentCounts, 2);
			UiDraw.accessSmsStore(sentCounts, 4);
		}
	}

	/**
	 * Only party members whose inBattle flag is 1 are levelled up and reset to track 0.
	 */
	private void applyItems()
	{
		// 复活全队并且升级
		for (int k = 0; k < game.scene.activeParty.length; k++)
		{

			if (game.scene.activeParty[k].inBattle == 1)
			{
				game.scene.activeParty[k].levelUp();
				game.scene.activeParty[k].loadTrack(0);
			}
		}
	}

	@Override
	protected final void paintCanvas(javax.microedition.lcdui.Graphics canvas)
	{
		// 显示地图
		if (game.scene.mapImage != null)
		{
			game.scene.paintCanvas(canvas);
			game.dimScreen();
		}
		// 显示信纸
		graphics.setColor(0xffdd87);
		graphics.fillRect(228, 89, 181, 191);
		// 商城
		if (group == -1)
		{ // 选择大类
			// draw text box
			game.drawSprite(graphics, 97, 0, 320, 180, 50);
			game.drawSprite(graphics, 97, 0, 320, 180, 51);
			// At the top level only rows 0 to 3 of menuItems can be reached, because navigation
			// wraps at 4.
			for (int row = topIndex, j = 0; row < topIndex + visibleRows; row++, j++)
			{
				// draw selection box
				if (selected == row)
				{
					game.drawSprite(graphics, 97, 0, 321, j * 29 + 75 + 40, 47);
					game.drawCursor(graphics, 356, j * 29 + 81 + 40);
				}
				// label
				UiDraw.drawColoredString(graphics, menuItems[row][0], 320, j * 29
						+ 75 + 30 - 3, 17, 11063149);

			}
			// description
			if (UiDraw.refreshText == 1)
			{
				UiDraw.setInfoText(menuItems[selected][1], 135, 0);
			}
			UiDraw.drawInfoText(40, 252, 228, 2);

		} else
		{
			// 选择具体商品
			// draw text box
			game.drawSprite(graphics, 97, 0, 320, 180, 50);
			game.drawSprite(graphics, 97, 0, 320, 180, 52);
			// The extra bound stops short groups, such as the single-item group 1, from reading
			// past their index list.
			for (int row = topIndex, j = 0; row < topIndex + visibleRows
					&& row < itemIndexes[group].length; row++, j++)
			{
				// draw selection box
				if (selected == row)
				{
					game.drawSprite(graphics, 97, 0, 321, j * 29 + 78 + 30, 47);
					game.drawCursor(graphics, 381, j * 29 + 84 + 30);
				} else
				{
					game.drawSprite(graphics, 97, 0, 321, j * 29 + 75 + 30, 48);
				}
				productName = confirmTexts[itemIndexes[group][row]][0];
				// label
				UiDraw.drawColoredString(graphics,
						confirmTexts[itemIndexes[group][row]][0], 320, j * 29
								+ 68 + 30 - 3, 17, 11063149);

			}
			// description
			if (UiDraw.refreshText == 1)
			{
				// productDesc is refreshed only with the description text, and it is later passed
				// to BillingInfo.
				productDesc = confirmTexts[itemIndexes[group][selected]][1];
				UiDraw.setInfoText(confirmTexts[itemIndexes[group][selected]][1],
						135, 0);
			}
			// step is the number of description pages advanced per fire press in onKey.
			step = 3;
			UiDraw.drawTextBlock(252, 186, step);

		}

		if (state2 == 1)
		{
			// The remaining count is amounts minus progress; for example, item 0 needs 2 and has 1
			// sent, leaving 1.
			UiDraw.drawConfirm("您已发送" + sentCounts[item * 2 + 1] + "条短信，购买此项还需发送"
					+ (amounts[item] - sentCounts[item * 2 + 1])
					+ "条短信，确定发送短信吗？", -164);
		} else if (state2 == 2)
		{
			if (item == 6 || item == 7 || item == 8 || item == 9)
			{
				UiDraw.drawConfirm("领取成功！ 自动保存游戏", -164);
			} else if (item == 5)
			{
				game.showMessage("购买成功！ 自动保存游戏。新游戏后此计费点不用再次购买。", 3);
			} else if (item == 2)
			{
				UiDraw.drawConfirm("购买成功！ 自动保存游戏", -164);
			} else if (item == 0 || item == 1)
			{
				UiDraw.drawConfirm("购买成功！ 自动保存游戏", -164);
			} else if (savedPage == 103)
			{
				game.showMessage("购买成功！注意保存游戏", 3);
			}

		} else if (state2 == 3)
		{
			// On screen 103 a failure does not wait for a key press and switches straight back to
			// the saved screen.
			if (savedPage == 103)
			{
				game.showMessage("购买失败", 3);
				game.state = savedState;
				game.switchScreen(savedPage, false, false);
			} else
			{
				UiDraw.drawConfirm("购买失败！", -164);
			}

		} else if (state2 == 4)
		{
			UiDraw.drawConfirm("发送中...", -164);
		}
		UiDraw.drawSmallString(graphics, "商城", 320, 71, 17, 3);
		// Total spending is shown only inside an item group, where the gift thresholds are
		// relevant.
		if (group != -1)
		{
			UiDraw.drawStyledString(4, "已消费 " + sentCounts[25] + "元", 320, 280,
					17);
		}
		// 确认，取消
		game.drawCommandBar(graphics);
		game.drawPopup(graphics);
		UiDraw.resetClip();
		game.scene.drawIcons(canvas);
	}

	@Override
	protected final void onKey(int key)
	{
		game.setKey(key);
		game.mini_state = 0;
		// Key code -7 backs out: it leaves the shop for certain items, goes up from a group to the
		// top menu, or dismisses a result overlay.
		if (keyCode == -7)
		{
			UiDraw.refreshText = 1;
			switch (state2)
			{
			case 0:
				if (item == 4)
				{
					game.state = 40;
					game.switchScreen(savedPage, false, false);
				} else if (item == 5)
				{
					game.scene.resumeMap();

				} else if ((item == 0 || item == 1) && savedState != -1)
				{ // 离开
					game.state = savedState;
					game.switchScreen(savedPage, false, false);
				} else if (item == 2 && savedState != -1)
				{
					game.scene.resumeMap();
				} else if (item == 3)
				{
					game.state = savedState;
					game.switchScreen(savedPage, false, false);
				} else if (group != -1)
				{ // 上一层
					selected = group;
					resetSelection();
					group = -1;
				} else
				{ // 最上一层返回
					resetSelection();
					if (savedState != -1)
					{
						game.state = savedState;
						game.switchScreen(savedPage, false, false);
					} else
					{
						game.scene.resumeMap();
					}
				}
				break;
			// Result overlays return to browsing without leaving the shop.
			case 2:
			case 3:
				state2 = 0;
				break;
			}
		} else
		{
			if (game.isFirePressed())
			{
				if (state2 == 2 || state2 == 3)
				{ // 购买结果
					state2 = 0;
				} else if (state2 == 0)
				{ // 选择购买项
					if (group == -1)
					{

						// The first fire press opens the highlighted group rather than buying.
						group = selected;
						selected = 0;
						resetSelection();
					} else
					{// 选择购买项
						if (group == -1)
						{
							item = itemIndexes[selected][0];
						} else
						{
							item = itemIndexes[group][selected];
						}
						System.out.println("smsfather = " + group);
						// 帮助信息
						if (UiDraw.pageIndex + step < UiDraw.pageSpans.length)
						{
							UiDraw.pageIndex += step;
							game.cancelAction();
							return;
						}
						// Example: item 2 has limit 1, so once sentCounts[4] is 1 the "already
						// learned" text is shown instead.
						if (limits[item] != 0 && sentCounts[item << 1] >= limits[item])
						{// 超过限购
							game.showMessage(confirmTexts[item][2], 0);
							System.out.println(confirmTexts[item][2]);
						} else
						{
							// 直接完成的
							if (item >= 6 && item <= 9)
							{
								if (item == 6)// 妖兽礼包
								{
									if (sentCounts[25] >= 10)
									{
										buy();
									} else
									{
										game.showMessage("消费金额不够，暂时不能领取。", 0);
									}
								} else if (item == 7)// 装备礼包
								{
									if (sentCounts[25] >= 6)
									{
										buy();
									} else
									{
										game.showMessage("消费金额不够，暂时不能领取。", 0);
									}
								} else if (item == 8)// 道具礼包
								{
									if (sentCounts[25] >= 4)
									{
										buy();
									} else
									{
										game.showMessage("消费金额不够，暂时不能领取。", 0);
									}
								} else if (item == 9)// 极品礼包
								{
									if (sentCounts[25] >= 16)
									{
										buy();
									} else
									{
										game.showMessage("消费金额不够，暂时不能领取。", 0);
									}
								}
							} else if (keyCode == -6)
							{
								game.setNull();
								if (!(UiDraw.pageIndex + step < UiDraw.pageSpans.length))
								{
									// Pins the text to its last page before checkout starts.
									UiDraw.pageIndex = (short) (UiDraw.pageSpans.length - step);

									try
									{
										System.out.println("wo1~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
										// 空循环等待
										while (counter < 30000)
										{
											counter++;
											System.out.println(counter);
										}
										;
									} catch (Exception e)
									{
										progressDialog.dismiss();
										e.printStackTrace();
									}

									// Only paid ids 0 to 5 reach the SDK; the amount is amounts
									// times 100, so 2 becomes 200 and 4 becomes 400. Item 5 alone
									// passes true as the last flag. The SDK reports back through
									// onResult.
									if (item < 6)
									{
										{
											System.out.println(item + "$$$$$$$$$$$");
											if (item == 5)
											{
												BillingInfo billingInfo = new BillingInfo(
														this, payCode,
														productName, productDesc,
														orderId,
														amounts[item] * 100, true);
												ActivitySuperPaySDK.start(
														SwordActivity.instance,
														billingInfo, "10086");
											} else
											{
												BillingInfo billingInfo = new BillingInfo(
														this, payCode,
														productName, productDesc,
														orderId,
														amounts[item] * 100, false);
												ActivitySuperPaySDK.start(
														SwordActivity.instance,
														billingInfo, "10086");
											}
										}
									}
								} else
								{
									if (UiDraw.pageIndex + step < UiDraw.pageSpans.length)
									{
										UiDraw.pageIndex += step;
									}
								}
							}
						}
					}
				}
			} else
			{
				if (state2 == 0)
				{ // 选择购买项
					int maxIndex;
					if (group == -1)
					{
						// The top menu wraps at 4 rows whatever the length of menuItems.
						maxIndex = 4;
					} else
					{
						maxIndex = itemIndexes[group].length;
					}
					if (keyCode == -2)
					{ // 下移
						UiDraw.refreshText = 1;
						selected++;
						rowOffset++;
						// Moving past the last visible row scrolls the window down by one instead
						// of moving the cursor off screen.
						if (rowOffset >= visibleRows)
						{
							rowOffset = (byte) (visibleRows - 1);
							topIndex++;
						}
						if (selected >= maxIndex)
						{
							selected = 0;
							rowOffset = 0;
							topIndex = 0;
						}
					} else if (keyCode == -1)
					{ // 上移
						UiDraw.refreshText = 1;
						selected--;
						rowOffset--;
						if (rowOffset < 0)
						{
							rowOffset = 0;
							topIndex--;
						}
						if (selected < 0)
						{
							// Wrapping upward selects the last row and aligns the window to its
							// end: with 4 items and 3 visible rows, selected becomes 3, rowOffset
							// 2 and topIndex 1.
							selected = (byte) (maxIndex - 1);
							rowOffset = (byte) (visibleRows - 1);
							if (visibleRows > maxIndex)
							{
								rowOffset = (byte) (maxIndex - 1);
							}
							topIndex = (byte) (maxIndex - (byte) visibleRows);
							if (topIndex < 0)
							{
								topIndex = 0;
							}
						}
					}
				}
			}
		}
		// Recomputed after every key because group may have changed; the item list has less room
		// than the top menu.
		if (group == -1)
		{
			visibleRows = 4;
		} else
		{
			visibleRows = 3;
		}
		if (game.state == -10
				|| game.state == -70)
		{
			if (game.cwaSound != null)
			{
				game.playMusic(game.cwaSound.track);
			}
		}
		// Clears the pending action so the same key press is not handled twice.
		game.cancelAction();
	}

	@Override
	protected final boolean update()
	{
		// A confirmed payment is delivered on the next update and not inside the SDK callback.
		// buy() moves state2 to 2, and the overlay closes when UiDraw.tick passes 8.
		if (state2 == 4)
		{
			buy();
		} else if (state2 == 2 && UiDraw.tick > 8)
		{
			state2 = 0;
		}
		return true;
	}

	@Override
	public final void onResult(BillingResult billingResult)
	{
		double amount;
		// Success maps to state 4 so that update() delivers the reward; failure maps to state 3,
		// the failure overlay.
		if (billingResult.isSuccess())
		{
			amount = 4;
		} else
		{
			amount = 3;
		}
		state2 = (byte) amount;
		System.out.println(" smsState" + state2);

	}

	/**
	 * 用于购买玩家选择购买类
	 * 
	 * @param a 商品大类
	 */
	final void offerRecharge(int a)
	{
		// Every group except 6 is refused with a message while game.payment.sentCounts[10] is
		// still 0.
		if (a != 6 && game.payment.sentCounts[10] == 0)
		{
			game.showMessage("该功能尚未开启", 3);
			System.out.println("1");
		} else if (a == 4 || game.petMenu.status != 1)
		{
			System.out.println("3");
			savedPage = game.game_state;
			// The map runs as GAME_RUN (30), which switchScreen does not know; leaving goes back to 102.
			savedPage = savedPage == GameScreen.GAME_RUN ? GameScreen.M_MAP : savedPage;
			savedState = game.state;

			open();
			// group is set after open() because open() resets it to -1. For example, a = 2 opens
			// group 2 with item 1 preselected.
			group = (byte) a;
			selected = 0;
			if (group == -1)
			{
				item = itemIndexes[selected][0];
			} else
			{
				item = itemIndexes[group][selected];
			}
		} else
		{
			System.out.println("2");
		}
	}

	@Override
	public final void init()
	{
	}

	@Override
	public final void onFinished()
	{
	}

}
