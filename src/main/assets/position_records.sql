select r.id, r.dateTime, c.latitude, c.longitude,
cast(p.elevation as real), cast(r.distance as real), cast(r.speed as real), cast(r.heading as real),
f.nSatellites, t.value
from {prefix}PositionRecord r
left join {prefix}LatLongCoords c on c.pointId = r.positionId
left join {prefix}Position p on p.id = r.positionId
left join {prefix}GPSPositionFix f on f.posRecId = r.id
left join {prefix}PositionTag t on t.positionId = r.positionId
where r.logId = {posLogId}
order by r.dateTime, r.id
