select startDate
from (
 select date(s.dateTime, 'localtime') as startDate
 from {prefix}JourneyLeg l
 join {prefix}PositionRecord s on s.id = l.startPosRecId
 union
 select date(s.dateTime, 'localtime')
 from {prefix}JourneyStop p
 join {prefix}PositionRecord s on s.id = p.startPosRecId
)
{whereClause} {orderByClause} {limitClause}
