/*
 * Supplies three Comparator instances for ordering ServerBean lists: by id with the highest first,
 * by IP address converted through NetworkHelper.ipToInt with the lowest first, and online servers
 * before offline ones. Each comparator is an inner class reached through a public field of a
 * ServerComparator instance, so callers create one ServerComparator and pass one of its fields to
 * a sort.
 */
package com.galsario.remote.utils;

import com.galsario.remote.bean.ServerBean;

import java.util.Comparator;

public class ServerComparator {
    
    private class ServerComparatorBaseID implements Comparator<Object>{
        @Override
        public int compare( Object arg0, Object arg1 ) {
            // Both arguments must be ServerBean, or the cast throws ClassCastException. Ids 5 and
            // 3 give -1, so 5 sorts before 3.
            ServerBean b1 = (ServerBean) arg0;
            ServerBean b2 = (ServerBean) arg1;
            long id1, id2;
            id1 = b1.getId();
            id2 = b2.getId();
            if ( id1 > id2 )
                return -1;
            else if ( id1 == id2 )
                return 0;
            else
                return 1;
        }
    };

    private class ServerComparatorBaseIp implements Comparator<Object>{
        @Override
        public int compare( Object arg0, Object arg1 ) {
            ServerBean bean1 = (ServerBean)arg0;
            ServerBean bean2 = (ServerBean)arg1;
            long ip1,ip2;
            // Addresses are ordered by the numbers ipToInt returns, ascending.
            ip1 = NetworkHelper.ipToInt(bean1.getMacIP());
            ip2 = NetworkHelper.ipToInt(bean2.getMacIP());
            if ( ip1 < ip2 )
                return -1;
            else if ( ip1 > ip2 )
                return 1;
            else
               return 0;
            
        }
    };
    
    private class ServerComparatorBaseOnline implements Comparator<Object>{
        @Override
        public int compare( Object arg0, Object arg1 ) {
            int nOnline = 1;
            ServerBean bean1 = (ServerBean)arg0;
            ServerBean bean2 = (ServerBean)arg1;
            boolean isServer1Online, isServer2Online;
            isServer1Online = bean1.getMacOnline();
            isServer2Online = bean2.getMacOnline();
            // An online server goes ahead of an offline one, and two servers in the same state tie
            // at 0, so a stable sort keeps their earlier order.
            if ( (true == isServer1Online) && (false == isServer2Online))
                nOnline = -1;
            else if ( (false == isServer1Online) && (true == isServer2Online))
                 nOnline = 1;
            else
                nOnline = 0;
            return nOnline;
        }
    }
    
    public ServerComparatorBaseIp IpComparator = new ServerComparatorBaseIp();
    public ServerComparatorBaseOnline OnlineComparator = new ServerComparatorBaseOnline();
    public ServerComparatorBaseID IdComparator = new ServerComparatorBaseID();
    
}
