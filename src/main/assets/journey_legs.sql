select l.id, l.startPosRecId, s.logId, s.dateTime, l.endPosRecId, e.logId, e.dateTime,
cast(l.distance as real), cast(l.averageSpeed as real),
ty.value, us.value, de.value, dr.fstValue, dr.sndValue, tr.fstValue, tr.sndValue, tz.value
from {prefix}JourneyLeg l
left join {prefix}PositionRecord s on s.id = l.startPosRecId
left join {prefix}PositionRecord e on e.id = l.endPosRecId
left join {prefix}JourneyLegAttribute ty on ty.journeyLegId = l.id and ty.name = 'type'
left join {prefix}JourneyLegAttribute us on us.journeyLegId = l.id and us.name = 'use'
left join {prefix}JourneyLegAttribute de on de.journeyLegId = l.id and de.name = 'description'
left join {prefix}JourneyLegAttribute tz on tz.journeyLegId = l.id and tz.name = 'timeZone'
left join {prefix}JourneyLegAttributePair dr on dr.journeyLegId = l.id and dr.name = 'distanceRate'
left join {prefix}JourneyLegAttributePair tr on tr.journeyLegId = l.id and tr.name = 'timeRate'
where s.logId = {posLogId} or e.logId = {posLogId}
order by s.dateTime, l.id
