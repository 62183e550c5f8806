// Stand-in for the outside library class cb.jdynamite.JDynamiTe.
package cb.jdynamite;

public class JDynamiTe
{
}
