package ru.sydetro.livestatus;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}

    public static int para_live_small = 0x7f0c006f;
    public static int para_live_big = 0x7f0c006e;
  }

  public static final class id {
    private id() {}

    public static int para_live_bar = 0x7f090198;
    public static int para_live_label = 0x7f09019a;
    public static int para_live_room = 0x7f09019b;
    public static int para_live_room_caption = 0x7f09019d;
    public static int para_live_subject = 0x7f0901a2;
    public static int para_live_teacher = 0x7f0901a3;
    public static int para_live_room_box = 0x7f09019c;

    public static int para_live_small_bar = 0x7f09019e;
    public static int para_live_small_label = 0x7f0901a0;
    public static int para_live_small_room = 0x7f0901a1;
    public static int para_live_small_big = 0x7f09019f;

    public static int para_live_big   = 0x7f090199;
    public static int para_live_waves = 0x7f0901a4;
  }

  public static final class drawable {
    private drawable() {}

    public static int para_live_card     = 0x7f080105;
    public static int para_live_bar_card = 0x7f080103;
    public static int para_live_bar_small = 0x7f080104;
    public static int para_live_waves     = 0x7f080106;
  }
}
