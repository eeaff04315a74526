package ru.ab50.jipik;

/**
 * Идентификаторы ресурсов приложения: raw-ресурсы и xml-ресурсы.
 */
public final class R {
  private R() {}
  public static final class raw {
    private raw() {}
    public static int wait_internet = 2131230721;
    public static int question_accepted = 2131230720;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2131492864;
  }
}
