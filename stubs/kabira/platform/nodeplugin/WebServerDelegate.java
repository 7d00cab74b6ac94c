// Stand-in for the node's managed-object runtime: the empty managed base class of the node's web server delegate.
package kabira.platform.nodeplugin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

@Managed
public class WebServerDelegate
{
    protected WebServerDelegate()
    {
        ManagedObject.register(this);
    }
}
