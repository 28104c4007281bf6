package unnamed;

public final class NullResolver extends EncoderFactory
{
    public NullResolver()
    {
    }

    public final PathChooser createEncoder(final Display2 host)
    {
        return null;
    }

    public final PathChooser createDecoder(final Display2 host)
    {
        return null;
    }

    public final SelectionList createTree(final Display2 host)
    {
        return null;
    }
}
